/*
 * Requests runtime permissions for location, Bluetooth scanning and posting notifications, with
 * request codes 20, 21 and 22 for the caller to match in its result callback. To decide whether
 * the system would still show a prompt, it combines shouldShowRequestPermissionRationale with a
 * stored flag that records an earlier notification request. checkPermissions sets that flag for
 * notification requests before anything else, and the prompt checks read it later.
 */
package ie.nordavex.extremepush.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

	private static PermissionManager instance;
	private static String TAG = PermissionManager.class.getSimpleName();
	public static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	public static String[] beaconPermissions = new String[] {
			Manifest.permission.BLUETOOTH_SCAN
	};

	public static String[] notificationPermission = new String[]{ Manifest.permission.POST_NOTIFICATIONS };

	public static int PERMISSION_REQUEST_LOCATION = 20;
	public static int PERMISSION_REQUEST_Beacon = 21;
	public static int PERMISSION_REQUEST_Notification = 22;

	/**
	 * The stored instance is returned when set. Otherwise a new object is returned and not stored,
	 * so each call while the field is null gives a separate instance.
	 */
	public static PermissionManager getInstance() {
		if (instance == null) {
			return new PermissionManager();
		} else
			return instance;

	}

	/**
	 * Returns false only when the system suggests no rationale and the stored notification-request
	 * flag is set, meaning the user was already asked and no dialog would appear. The flag is the
	 * notification one whatever permission is passed.
	 */
	public boolean canCheckPermission(Activity mActivity, String permission) {
		boolean canCheck = true;

		if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {

			if (SharedPrefUtils.getRequestedFirstNotification(mActivity)) {
				canCheck = false;
				return canCheck;
			}
		}

		return canCheck;
	}

	/**
	 * Returns true when a system prompt can still appear. For example, on API 34 with the
	 * permission not granted, no rationale and the flag unset, this is a first request and the
	 * result is true.
	 */
	public boolean canShowNotificationPrompt(Activity activity) {
		if (activity == null) return false;

		int sdkVersion = Build.VERSION.SDK_INT;

		// Prompt is only available as of 33+
		if (sdkVersion < Build.VERSION_CODES.TIRAMISU) return false;

		// Can't show prompt if already enabled in system settings
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
			return false;
		// Check if already denied in the app
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
			if (SharedPrefUtils.getRequestedFirstNotification(activity)) {
				return false;
			}
		}
		return true;
	}

	public void checkPermissions(final Activity activity, final int permissionCode, final String[] permissions, String dialogTitle, String dialogMessage) {
		final Activity mActivity = activity;
		final String[] mPermissions = permissions;
		try {

			// Set before a notification request, even when the permission is granted or the
			// dialog is dismissed. Later prompt checks then treat the user as asked.
			if (permissionCode == PERMISSION_REQUEST_Notification) {
				SharedPrefUtils.setRequestedFirstNotification(true, activity);
			}

			// Only the first one or two entries are checked, and the array must hold at least one.
			// A request is made if either of them is not granted.
			if (ContextCompat.checkSelfPermission(mActivity, mPermissions[0]) != PackageManager.PERMISSION_GRANTED ||
					(mPermissions.length > 1 && ContextCompat.checkSelfPermission(mActivity, mPermissions[1]) != PackageManager.PERMISSION_GRANTED)) {
					// Explain the request first when the system suggests a rationale
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0])
							|| (mPermissions.length > 1 && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[1]))) {

						// When a rationale is suggested, the request waits for the user's OK. "Not
						// now" only closes the dialog and requests nothing.
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
						dialogBuilder.setTitle(dialogTitle);
						dialogBuilder.setMessage(dialogMessage);
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
							}
						});
						dialogBuilder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						  });
						dialogBuilder.show();
					} else {
						// With no rationale the system request goes out at once. It may return
						// without showing anything if the user has permanently declined.
						ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);

					}
			}


		} catch (NoSuchMethodError e) {
			LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
		}
	}
}
