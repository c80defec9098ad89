/*
 * Builds and posts push notifications from Message objects, including carousel notifications whose
 * images are downloaded, Base64-encoded and cached in a JSON file in app storage. checkCarousel is
 * the entry point: for a carousel message it fetches the large icon, then preloads the images one
 * by one through chained BitmapFromURL tasks, writes the file, and calls generateNotification.
 * generateNotification builds the content and action intents. It then posts through
 * postNotification, or, when the message carries images, also hands the builder to
 * ImageHandlerJob. postNotification picks the channel, applies the carousel view, sound and delete
 * intent, and notifies under an id taken from the last nine characters of the message id. The
 * static maps currentIndexes and largeIcons, keyed by message id, are shared by the preload,
 * carousel, deeplink and removal methods.
 */
package ie.nordavex.extremepush.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.ui.WebViewActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();
    /**
     * Carousel position per message id; preloadImages resets it to 0, and handleCarousel and
     * setCarouselDeeplink wrap it back into range before use.
     */
    public static HashMap<String, Integer> currentIndexes = new HashMap<>();
    /**
     * Base64 PNG of each carousel message's icon, keyed by message id; filled in checkCarousel,
     * read by handleCarousel, dropped in removeImagesFromFile.
     */
    public static HashMap<String, String> largeIcons = new HashMap<>();
    /**
     * Added to the content intent's request code and incremented on every generateNotification
     * call. Extras are not part of PendingIntent matching, so a distinct code keeps a repeat
     * posting from reusing an older intent with stale extras.
     */
    public static int uniquePendingId = 0;
    public static boolean initialised = false;
    /**
     * Next JobScheduler job id, starting at 1 and incremented once per scheduled image job; it is
     * also the key into imageJobData.
     */
    public static int image_job_id = 1;
    /**
     * Created lazily in generateNotification; holds the builder, message and intent for each
     * scheduled job, keyed by the same id given to JobInfo.Builder.
     */
    public static HashMap<Integer, ImageHandlerJob> imageJobData;

    /**
     * Action of the broadcast sent to CoreBroadcastReceiver when a posted notification is
     * dismissed.
     */
    public static final String deleteIntentAction = "ie.nordavex.extremepush.NOTIFICATION_CLEARED";
    /**
     * Appended as is to the files-directory path. The JSON maps each message id to an object whose
     * keys are image indexes as strings ("0", "1", ...) and whose values are Base64 images.
     */
    public static final String carouselImageFile = "ie.nordavex.extremepush.CAROUSEL_IMAGES.json";



    /**
     * ACTION_VIEW lets the system pick a handler; any failure, such as no activity able to open
     * the URL, is logged and otherwise ignored.
     */
    public static void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            LogEventsUtils.sendLogTextMessage(TAG, "Unable to open URL");
        }
    }

    /**
     * Passes the URL to WebViewActivity under "extras_url"; unlike openUrlInBrowser, a failure to
     * start the activity is not caught.
     */
    public static void openUrlInWebView(Context context, String url)
    {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("extras_url", url);
        context.startActivity(intent);
    }

    /**
     * Delegates to the static PushConnector instance, so mPushConnector must already be set when
     * this runs.
     */
    public static void openUrlAsDeepLink(Context context, String url)
    {
        LogEventsUtils.sendLogTextMessage(TAG, "Handle as deeplink");
        PushConnector.mPushConnector.handleDeeplink(url);

    }
    /**
     * Returns an empty JSONObject when the file is missing, a read fails, or the content does not
     * parse as a JSON object. Lines are joined without separators, which is harmless for JSON
     * because newlines are only whitespace there.
     */
    public static JSONObject readFileAsJson(String filePath) {
        JSONObject json = new JSONObject();

        String result = "";
        File file = new File(filePath);

        FileInputStream fis = null;
        InputStreamReader chapterReader = null;
        BufferedReader buffreader = null;

        if (file.exists()) {
            try {
                //Create a new InputStream object that traverses our "file".
                fis = new FileInputStream(file);

                //Get a reader object that will read the raw bytes of the file.
                chapterReader = new InputStreamReader(fis);

                //Now, wrap that in a reader that will convert all the bytes to character data.
                buffreader = new BufferedReader(chapterReader);

                String line;

                while ((line = buffreader.readLine()) != null) { //Read a single line off the file.
                    result = result + line; //Append that line to the result.
                }

            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "error reading json from file");
            } finally {
                //Done reading the file, close our readers.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
                if (chapterReader != null) {
                    try {
                        chapterReader.close();
                    } catch (IOException ex) {
                    }
                }
                if (buffreader != null) {
                    try {
                        buffreader.close();
                    } catch (IOException ex) {
                    }
                }
            }

            // Parsing happens outside the read's try, so a partly read file is still parsed; if
            // that fails, the empty object created at the start is returned.
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }


    /**
     * Starting point for a received message. Without "carouselImages" it goes straight to
     * generateNotification; otherwise every image is cached first and the notification is posted
     * only at the end of the preload chain.
     */
    public static void checkCarousel(final Message message, final Intent intent, final Context context)
    {
        final int firstIndex = 0;
        if(message.data.containsKey("carouselImages"))
        {
            // Stores a default "0" in the message data when no start index was sent.
            if(!message.data.containsKey("carouselIndex")) {
                message.data.put("carouselIndex", "0");
            }

            // The icon is downloaded first and stored in largeIcons before preloading starts, so
            // handleCarousel finds it when the notification is built; a failed download stores
            // null.
            if(message.icon != null) {
                new BitmapFromURL(message.icon) {

                    @Override
                    protected void onPostExecute(String encodedImage) {
                        super.onPostExecute(encodedImage);
                        largeIcons.put(message.id, encodedImage);
                        preloadImages(message, intent, context, firstIndex, null);
                    }
                }.execute();
            }
            else
            {
                preloadImages(message, intent, context, firstIndex, null);
            }
        }
        else
        {
            generateNotification(context, message, intent);
        }



    }

    /**
     * Downloads one image per call and chains itself: each task's onPostExecute stores its image
     * and calls preloadImages for the next index, passing along the same JSON object so the file
     * is read only on the first call (jsonTemp null). Example with three images: calls run for
     * indexes 0, 1 and 2; after the third download j becomes 3, which equals the length, so the
     * JSON is written and the notification is posted.
     */
    private static void preloadImages(final Message message, final  Intent intent, final Context context, final int index, JSONObject jsonTemp)
    {


        try {


            final JSONObject json;
            if(jsonTemp == null)
            {
                //Get the text that we read from carousel_images file.
                json = readFileAsJson(context.getFilesDir().getPath().toString() + carouselImageFile);

            }
            else
            {
                json = jsonTemp;
            }

            // Makes sure the cache file exists before the downloads start.
            final File file = new File(context.getFilesDir().getPath().toString() + carouselImageFile);
            if(!file.exists())
            {
                file.createNewFile();
            }


            // carouselImages is a JSON array string of objects; "image" is the URL used here and
            // "deeplink" is read later by setCarouselDeeplink.
            final JSONArray images =  new JSONArray(message.data.get("carouselImages"));
            // An index past the end, for example an empty array at index 0, skips caching and
            // posts the plain notification.
            if(index < images.length())
            {
                JSONObject jObj = images.getJSONObject(index);

                new UrlUtils.BitmapFromURL(jObj.getString("image")) {

                    @Override
                    protected void onPostExecute (String base64Image) {
                        super.onPostExecute(base64Image);
                        // Set on every download, so the carousel always opens on the first image.
                        currentIndexes.put(message.id, 0);
                        JSONObject newImage = new JSONObject();
                        int j = index;
                        try {
                            if(json.has(message.id))
                            {
                                newImage = json.getJSONObject(message.id);
                            }
                            // The index is stored as a string key, which is how handleCarousel
                            // looks it up (currentIndex + "").
                            newImage.put(j+"", base64Image);
                            json.put(message.id, newImage);
                            j++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(j < images.length())
                        {
                            // Recursion happens from onPostExecute on the main thread, so the
                            // downloads run strictly one after another.
                            preloadImages(message, intent, context, j, json);
                        }
                        else
                        {
                            try {
                                // Opened only now, so the file is truncated once all images are in.
                                FileOutputStream fos = new FileOutputStream(file);

                                //Write the string to internal storage
                                fos.write(json.toString().getBytes());

                                //Close the file output stream.
                                fos.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // With currentIndexes at 0, this sets the message deeplink to the
                            // first image's deeplink before the notification is built.
                            Message pm = setCarouselDeeplink(message);
                            generateNotification(context, pm, intent);
                        }
                    }
                }.execute();
            }
            else
            {
                generateNotification(context, message, intent);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



    }

    /**
     * Removes a message's cached images and its large icon. The file is rewritten, and the icon
     * dropped, only when the file held an entry for this message id.
     */
    public static void removeImagesFromFile(Context context, Message pm)
    {
        JSONObject json = readFileAsJson(context.getFilesDir().getPath().toString() + carouselImageFile);


        if(json.has(pm.id))
        {
            json.remove(pm.id);


            try {

                if(largeIcons.containsKey(pm.id))
                {
                    largeIcons.remove(pm.id);
                }

                File file = new File(context.getFilesDir().getPath().toString() + carouselImageFile);
                FileOutputStream fos = null;

                //Write the string to internal storage
                fos = new FileOutputStream(file);
                fos.write(json.toString().getBytes());

                //Close the file output stream.
                fos.close();

            } catch (FileNotFoundException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            } catch (IOException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            }
        }


    }

    /**
     * Overload for a fresh posting; carouselNav false means postNotification also sets up the
     * sound.
     */
    public static void generateNotification(Context context, Message message, Intent mIntent) {
        generateNotification(context, message, mIntent, false);
    }

    /**
     * Does nothing when both text and title are empty. The full version takes carouselNav, which
     * only controls whether postNotification sets the sound.
     */
    public static void generateNotification(Context context, Message message, Intent mIntent, boolean carouselNav) {
        if (TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
            return;
        }

        // The app icon is the default small icon. The name from SharedPrefUtils.getIcon is looked
        // up first as a drawable, then as a mipmap, and the same name as a color resource supplies
        // the accent color.
        int notificationIcon = context.getApplicationContext().getApplicationInfo().icon;
        Resources appR = context.getResources();
        // Stays -1 when no color resource of that name exists, and then setColor is skipped.
        int color=  -1;
        if(SharedPrefUtils.getIcon(context) != null) {
            int tmp = appR.getIdentifier(SharedPrefUtils.getIcon(context), "drawable", context.getPackageName());
            if (tmp == 0) {
                tmp = appR.getIdentifier(SharedPrefUtils.getIcon(context), "mipmap", context.getPackageName());
            }
            if (tmp != 0) {
                notificationIcon = tmp;
            }

            tmp = appR.getIdentifier(SharedPrefUtils.getIcon(context), "color", context.getPackageName());
            if (tmp != 0) {
               color = appR.getColor(tmp);
            }
        }

        CharSequence title = "";
        if (!TextUtils.isEmpty(message.title)) {
            title = message.title;
        } else {
            // no title in the message, fall back to the app name
            try {
                // If the app has no app_name string, getIdentifier gives 0 and getText throws
                // Resources.NotFoundException, a RuntimeException; it is logged and the title
                // stays empty.
                title = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
            }
            catch (RuntimeException e)
            {
                LogEventsUtils.sendLogErrorMessage(TAG, e);
            }
        }

        // Built without a channel id; on Android O and later postNotification adds the channel
        // before building.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(notificationIcon)
				.setContentTitle(title)
				.setContentText(message.text)
                .setAutoCancel(true);

        if(color != -1)
        {
            mBuilder.setColor(color);
        }

        //Add an intent to the notification to perform the correct action once it has been clicked. The following
        //is for opening the app.
        Intent notificationIntent = new Intent(context,    OnclickPushActivity.class);

		// The whole message travels as a string extra so OnclickPushActivity can rebuild it when
		// the notification is tapped.
		notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());

        // The id is the last nine characters of the message id parsed as an int; nine digits never
        // exceed the int range (999999999 < 2147483647). Example: "12345678901" gives 345678901. A
        // non-numeric id throws NumberFormatException, which is not caught here.
        int notifId = 0;
        if(message.id.length() >= 9) {
            notifId = Integer.parseInt(message.id.substring(message.id.length() - 9));
        }
        else
        {
            notifId = Integer.parseInt(message.id);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifId+uniquePendingId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        uniquePendingId++;
        mBuilder.setContentIntent(contentIntent);


        //Add actions
        if (message.actions != null && !message.actions.isEmpty()) {
            for (MessageAction button : message.actions) {
                // Each button's intent gets the action message.id + button.id. Intent matching
                // compares the action, so buttons sharing one request code still get separate
                // PendingIntents, and FLAG_CANCEL_CURRENT replaces any earlier one with fresh
                // extras.
                Intent tempIntent = new Intent(context, OnclickPushActivity.class);
                tempIntent.setAction(message.id + button.id);
                tempIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
                tempIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", button.id);

                int pendingActionId = 0;
                if(message.id.length() >= 9) {
                    pendingActionId = Integer.parseInt(message.id.substring(message.id.length() - 9));
                }
                else
                {
                    pendingActionId = Integer.parseInt(message.id);
                }
                PendingIntent p = PendingIntent.getActivity(context, pendingActionId, tempIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.xpush_no_image, button.title, p);
            }
        }

        mBuilder.setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (message.data.containsKey("priority")) {
                try {
                    // The data value is used as a raw NotificationCompat priority; a non-numeric
                    // value is logged and the default priority stays.
                    mBuilder.setPriority(Integer.parseInt(message.data.get("priority")));
                } catch (NumberFormatException numE) {
                    LogEventsUtils.sendLogTextMessage(TAG,"Error parsing notification priority level");
                }
            }
            // If no image to load, post notification now
            // But if there is a wearBackground, app is relying on getting the background image
            if (message.icon == null && message.picture == null && !message.data.containsKey("wearBackground")) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message.text));
                if(SharedPrefUtils.getWearNotificationBackground(context) != null) {
                    int backgroundId = appR.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "drawable", context.getPackageName());
                    if(backgroundId == 0)
                    {
                        backgroundId = appR.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "mipmap", context.getPackageName());
                    }
                    if(backgroundId != 0)
                    {
                        Bitmap bm = BitmapFactory.decodeResource(appR, backgroundId);
                        if(bm != null) {
                            NotificationCompat.WearableExtender wearableExtender =
                                    new NotificationCompat.WearableExtender()
                                            .setBackground(bm);
                            mBuilder.extend(wearableExtender);
                        }
                    }
                }
                postNotification(mBuilder, message, context, mIntent, carouselNav);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {

                // The job's data is stored in imageJobData before scheduling, so it is present
                // under this id when the job runs. The job only needs some network connection, and
                // the notification is also posted right away without the image.
                int job_id = image_job_id;
                image_job_id++;
                if(imageJobData == null) {
                    imageJobData = new HashMap<>();
                }

                imageJobData.put(job_id, new ImageHandlerJob(mBuilder, message, mIntent, carouselNav));

                JobScheduler jobScheduler = (JobScheduler)
                        context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName serviceComponent = new ComponentName(context, ImageHandlerJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(job_id, serviceComponent);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                jobScheduler.schedule(builder.build());
                postNotification(mBuilder, message, context, mIntent, carouselNav);
            }
            else
            {
                // Below Android M, the image handling is called directly with the same data a job
                // would receive.
                ImageHandlerJob.handleNotificationImage(new ImageHandlerJob(mBuilder, message, mIntent, carouselNav), context);
            }
        }
        else
        {
            // Before Jelly Bean, the notification is posted without priority or style settings.
            postNotification(mBuilder, message, context, mIntent, carouselNav);
        }

    }

    /**
     * Replaces the expanded view of the built notification with a custom layout showing the cached
     * image at the message's current index, plus arrows, title, text and icon. The notification is
     * changed in place and also returned. Any exception, such as no cached entry or no stored
     * index for the message, leaves it unchanged.
     */
    public static Notification handleCarousel(Message message, Notification notification, Context context)
    {
        try {


            JSONObject json = readFileAsJson(context.getFilesDir().getPath().toString() + carouselImageFile);

            int currentIndex = currentIndexes.get(message.id);
            JSONObject relevantImages = json.getJSONObject(message.id);
            // The index wraps around the number of cached images: with three images, -1 becomes 2
            // and 3 becomes 0.
            if(currentIndex < 0)
            {
                currentIndex = relevantImages.names().length()-1;
            }
            if(currentIndex >= relevantImages.names().length()) {
                currentIndex = 0;
            }
            // The wrapped value is stored back, so the next step starts from an index in range.
            currentIndexes.put(message.id, currentIndex);

            RemoteViews mView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.xpush_sample_notification_layout);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setListeners(context, mView, message);
                // Cached images are decoded with DEFAULT, which also accepts the NO_WRAP encoding
                // produced by BitmapFromURL.
                setBitmap(mView, R.id.bigPicImage, Base64.decode(relevantImages.getString(currentIndex+"").getBytes(), Base64.DEFAULT));
                mView.setTextViewText(R.id.notificationTitle, message.title);
                mView.setTextViewText(R.id.notificationText, message.text);
                if (largeIcons.containsKey(message.id)) {
                    byte[] ba = Base64.decode(largeIcons.get(message.id), Base64.NO_WRAP);
                    mView.setImageViewBitmap(R.id.iconview, BitmapFactory.decodeByteArray(ba, 0, ba.length));
                } else {
                    // Without a cached icon for this message, the app icon is shown instead.
                    mView.setImageViewResource(R.id.iconview, context.getApplicationContext().getApplicationInfo().icon);
                }
                notification.bigContentView = mView;
            }

        } catch (Exception e) {
        }

        return notification;
    }

    /**
     * On Android O and later it picks a channel id before building. With the app's own channels
     * enabled, this is its priority or default channel, depending on whether a nonzero priority
     * was sent. Otherwise it is the sound name without its extension, if that name is a key in the
     * stored sound-channel JSON, with "priority" appended for a nonzero priority. Example: sound
     * "chime.mp3", priority 1, and a "chime" key give "chimepriority".
     */
    public static void postNotification(NotificationCompat.Builder mBuilder, Message message, Context context, Intent mIntent, boolean carouselNav)
    {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int priority = 0;
            String id = "";
            if(message.data.containsKey("priority"))
            {
                try {
                    priority = Integer.parseInt(message.data.get("priority"));
                } catch (NumberFormatException ignored) {
                    // already logged when the builder's priority was set
                }
            }
            if(!SharedPrefUtils.getNotificationBadgeEnabled(context))
            {
                // With badges turned off in preferences, the badge count is set to 0.
                mBuilder.setNumber(0);
            }
            if(SharedPrefUtils.getOwnNotificationChannel(context))
            {
                if(priority != 0)
                {
                    id = SharedPrefUtils.getOwnPriorityChannel(context);
                }
                else
                {
                    id = SharedPrefUtils.getOwnDefaultChannel(context);
                }
            }
            else
            {

                if(message.sound != null && !message.sound.equals("")) {
                    try {
                        if(SharedPrefUtils.getNotificationSoundChannels(context) != null) {
                            JSONObject sounds = new JSONObject(SharedPrefUtils.getNotificationSoundChannels(context));
                            // A sound name without a dot makes lastIndexOf return -1; substring(0,
                            // -1) then throws StringIndexOutOfBoundsException, which is caught and
                            // leaves the id empty.
                            String subSound = message.sound.substring(0, message.sound.lastIndexOf('.'));
                            if (sounds.has(subSound)) {
                                id = subSound;
                                if(priority != 0)
                                {
                                    id = id + "priority";
                                }
                            }
                        }
                    } catch (JSONException | StringIndexOutOfBoundsException e) {

                    }
                }
            }

            mBuilder = NotificationUtils.addChannelToNotification(context, mBuilder, id, priority);

        }

        // Posting again under the same id, for example for carousel navigation, does not sound or
        // vibrate a second time.
        mBuilder.setOnlyAlertOnce(true);

        // The notification is built first because handleCarousel edits the built Notification
        // rather than the builder.
        Notification notification = mBuilder.build();

        if(message.data.containsKey("carouselImages")) {
            handleCarousel(message, notification, context);
        }

        if(!carouselNav)
        {
            String sound = message.sound;
            if(sound == null || sound.equals("") || sound.equals("default")) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            else if(sound.equals("silent"))
            {
                // silent: no sound
            }
            else
            {
                if (sound.lastIndexOf('.') >= 0) {
                    sound = sound.substring(0, sound.lastIndexOf('.'));
                }
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            }
        }

        // Setup Intent that will be run when the notification is deleted
        Intent deleteIntent = new Intent(context, CoreBroadcastReceiver.class);
        deleteIntent.setAction(deleteIntentAction);
        deleteIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());

        // The same nine-character id is used as the delete intent's request code and as the notify
        // id, so posting the same message again replaces its notification rather than adding one.
        int pendingActionId = 0;
        if(message.id.length() >= 9) {
            pendingActionId = Integer.parseInt(message.id.substring(message.id.length() - 9));
        }
        else
        {
            pendingActionId = Integer.parseInt(message.id);
        }

        PendingIntent p = PendingIntent.getBroadcast(context, pendingActionId, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.deleteIntent = p;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(pendingActionId, notification);
    }

    public static void setListeners(Context context, RemoteViews view, Message pm){
        // The arrows open OnclickPushActivity, whose NotificationOnClickHandler reads "carouselButton".
        // Request codes differ so the two PendingIntents, equal but for extras, stay apart.
        int id = Integer.parseInt(pm.id.substring(Math.max(0, pm.id.length() - 9)));
        Intent leftButton = new Intent(context, OnclickPushActivity.class);
        leftButton.putExtra("carouselButton", "leftButton");
        leftButton.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", pm.toString());
        view.setOnClickPendingIntent(R.id.carouselLeft, PendingIntent.getActivity(context, id + R.id.carouselLeft + 100, leftButton, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent rightButton = new Intent(context, OnclickPushActivity.class);
        rightButton.putExtra("carouselButton", "rightButton");
        rightButton.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", pm.toString());
        view.setOnClickPendingIntent(R.id.carouselRight, PendingIntent.getActivity(context, id + R.id.carouselRight, rightButton, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Sets the message's deeplink to the deeplink of the image at its current carousel index. The
     * index wraps against the array length as in handleCarousel. Without a stored index the
     * message is left unchanged. The same Message object is changed and returned.
     */
    public static Message setCarouselDeeplink(Message pm)
    {
        try {
            JSONArray images =  new JSONArray(pm.data.get("carouselImages"));
            if(currentIndexes.containsKey(pm.id)) {
                int index = currentIndexes.get(pm.id);
                if (index < 0) {
                    index = images.length() - 1;
                }
                if (index >= images.length()) {
                    index = 0;
                }

                JSONObject jObj = images.getJSONObject(index);
                pm.deeplink = jObj.getString("deeplink");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pm;
    }


    /**
     * Decodes the byte array and places the bitmap in the view with id resId.
     */
    private static void setBitmap(RemoteViews views, int resId, byte imageByteArray[]) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        views.setImageViewBitmap(resId, BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));

    }

    /**
     * AsyncTask that downloads an image URL off the main thread and returns it as a NO_WRAP Base64
     * string of a PNG re-encoding. It returns null for an empty URL, an IO error, or a response
     * that does not decode as an image. Callers override onPostExecute to use the result on the
     * main thread.
     */
    public static class BitmapFromURL extends AsyncTask<Void, Void, String> {
        private String urlString ;
        public BitmapFromURL (String src) { this.urlString = src;}

        @Override
        protected String doInBackground(Void... params) {

            if (!TextUtils.isEmpty(urlString)) {
                HttpURLConnection connection = null;
                InputStream in = null;
                try {

					/* Stream image from URL to Bitmap */
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    in = connection.getInputStream();
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm == null) {
                        // response was not a decodable image
                        return null;
                    }
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, bos);

                    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                } catch (IOException e) {
                    // Only IOException is caught here; it is logged and the method falls through
                    // to return null.
                    LogEventsUtils.sendLogErrorMessage(UrlUtils.TAG, e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return null;
        }

    }
}
