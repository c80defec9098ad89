/*
 * Drives SDK screens started from the host activity: WebViewActivity for a message URL,
 * LocationDialogActivity when geo is on but location is off, and the permission prompts.
 * Robolectric records started intents without launching them. So each screen is built from the
 * intent the SDK started, and results are fed back with receiveResult.
 */
package ie.nordavex.extremepush.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.UrlUtils;

/**
 * The web view for a message URL (WebViewActivity), the location-settings prompt
 * (LocationDialogActivity) and the permission prompts.
 */
public class ScreensTest extends SdkTest {

    @Test
    public void aMessageUrlOpensInTheWebView() throws Exception {
        start(builder());
        UrlUtils.openUrlInWebView(activity.get(), "http://x.test/m");
        // openUrlInWebView starts the activity through the application's started-intent queue, not
        // for a result.
        Intent started = shadowOf(app).getNextStartedActivity();
        activity.pause();
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        assertEquals("http://x.test/m", shadowOf(webView(screen.get().getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void askingForLocationFirstLeavesTheNotificationPromptOpen() throws Exception {
        PushConnector pc = start(builder());
        pc.requestLocationPermissions(activity.get());
        // Asking for location permissions first must not use up the notification prompt; it can
        // still be shown.
        assertTrue(pc.canShowNotificationPrompt(activity.get()));
    }

    @Test
    public void withLocationOffTheUserIsSentToTheLocationSettings() throws Exception {
        // Both location permissions are granted but both providers are off. With geo and the
        // location dialog enabled, starting the SDK is then expected to start
        // LocationDialogActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start(builder().setEnableGeo(true).setEnableLocationDialog(true));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationDialogActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<LocationDialogActivity> dialog = Robolectric.buildActivity(LocationDialogActivity.class, prompt).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button is expected to send the user to the system location settings,
        // started for a result from the dialog activity.
        Intent settings = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cleared so the checks below see only what the settings result starts.
        shadowOf(app).clearNextStartedActivities();
        // back from the settings with location still off: asked again; with it on: not
        shadowOf(dialog.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // With both providers still off, the result starts a fresh prompt and this one finishes.
        assertEquals(LocationDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.get().isFinishing());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS now on, the same result must start nothing.
        shadowOf(dialog.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
