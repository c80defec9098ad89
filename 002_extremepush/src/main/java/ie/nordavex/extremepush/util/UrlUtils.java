/*
 * Builds and posts Android notifications for push messages, and opens message URLs in a browser, a
 * web view or as deep links. Carousel messages first go through checkCarousel, which downloads the
 * icon into largeIcons and then has preloadImages fetch each image in turn. The images are cached
 * as Base64 in a JSON file keyed by message id and then by image index, and the message is posted
 * only after the last image is stored. generateNotification sets up the builder and either posts
 * it at once or hands it to NotificationImageHandler, which downloads images and posts from
 * onPostExecute. postNotification swaps in the carousel layout when needed and adds sound and a
 * delete intent. The static maps currentIndexes and largeIcons, and the counter uniquePendingId,
 * are shared by all of these paths and by callers outside this class.
 */
package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import ie.nordavex.extremepush.NotificationOnClickHandlerService;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();
    /**
     * Carousel position per message id. preloadImages resets it to 0, handleCarousel wraps it into
     * range and stores it back, and setCarouselDeeplink reads it without storing.
     */
    public static HashMap<String, Integer> currentIndexes = new HashMap<String, Integer>();
    /**
     * Base64 PNG of each carousel message's large icon, keyed by message id. It is set in
     * checkCarousel and may hold null when the download failed; handleCarousel then falls back to
     * the app icon.
     */
    public static HashMap<String, String> largeIcons = new HashMap<String, String>();
    /**
     * Action of the delete intent that CoreBroadcastReceiver receives when the user dismisses a
     * notification.
     */
    public static final String deleteIntentAction = "ie.nordavex.extremepush.NOTIFICATION_CLEARED";
    /**
     * Static counter added to content request codes. It starts at 0 in each process.
     */
    public static int uniquePendingId = 0;
    /**
     * Name appended to the files-directory path for the carousel cache, whose JSON looks like
     * {"<message id>": {"0": "<base64>", "1": "<base64>"}}.
     */
    public static final String carouselImageFile = "ie.nordavex.extremepush.CAROUSEL_IMAGES.json";
    public static boolean enabled = false;

    public static void openUrlInBrowser(Context context, String url) {
        // ACTION_VIEW lets the system choose whichever app handles the URI scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void openUrlInWebView(Context context, String url) {
        // WebViewActivity receives the address under the "extras_url" extra.
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("extras_url", url);
        context.startActivity(intent);
    }

    public static void openUrlAsDeepLink(Context context, String url) {
        LogEventsUtils.sendLogTextMessage(TAG, "Handle as deeplink");
        // Relies on the static PushConnector.mPushConnector instance having been set; if it is
        // null this throws NullPointerException.
        PushConnector.mPushConnector.handleDeeplink(url);
    }

    /**
     * Never returns null. A missing file, a read error or text that does not parse all yield an
     * empty JSONObject, so callers can call has() on the result safely.
     */
    public static JSONObject readFileAsJson(String filePath) {
        JSONObject json = new JSONObject();
        String result = "";
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                InputStreamReader chapterReader = new InputStreamReader(fis);
                BufferedReader buffreader = new BufferedReader(chapterReader);

                String line;
                while ((line = buffreader.readLine()) != null) {
                    // Lines are joined without separators, which leaves valid JSON intact because
                    // JSON strings cannot contain raw line breaks.
                    result += line;
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "error reading json from file");
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
            }

            // Parsing happens after the stream is closed. If reading failed part-way, the partial
            // text normally fails to parse and the empty object is returned.
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static void checkCarousel(final Message message, final Intent intent, final Context context) {
        // A message counts as a carousel only when its data carries "carouselImages". Any other
        // message is posted directly.
        if (message.data.containsKey("carouselImages")) {
            // The carouselIndex default is written only when the key is absent, so an existing
            // value is kept.
            if (!message.data.containsKey("carouselIndex"))
                message.data.put("carouselIndex", "0");

            if (message.icon != null) {
                // The icon is fetched before any carousel image so that handleCarousel can show
                // it. A failed download stores null under the id, and preloading still starts at
                // index 0.
                new BitmapFromURL(message.icon) {
                    @Override
                    protected void onPostExecute(final String encodedIcon) {
                        super.onPostExecute(encodedIcon);
                        largeIcons.put(message.id, encodedIcon);
                        preloadImages(message, intent, context, 0, null);
                    }
                }.execute();
            } else {
                preloadImages(message, intent, context, 0, null);
            }

        } else {
            generateNotification(context, message, intent);
        }

    }

    /**
     * Downloads the carousel images strictly one after another. Each callback stores its image
     * under json[message.id][index] and calls this method again with the next index and the same
     * in-memory json, so the file is read once (jsonTemp is null only on the first call) and
     * written once, after the last image. With three images the calls use index 0, 1 and 2, then
     * the file is written and the notification is posted.
     */
    private static void preloadImages(final Message message, final Intent intent, final Context context, final int index, JSONObject jsonTemp) {
        try {
            final JSONObject json;
            if (jsonTemp == null) {
                json = readFileAsJson(context.getFilesDir().getPath().toString() + carouselImageFile);
            } else {
                json = jsonTemp;
            }

            // Same path as readFileAsJson uses above. The file must exist so the later write
            // replaces its whole content.
            final File file = new File(context.getFilesDir().getPath().toString() + carouselImageFile);
            if (!file.exists())
                file.createNewFile();

            // carouselImages is a JSON array string whose objects carry an "image" URL and, for
            // setCarouselDeeplink, a "deeplink".
            final JSONArray images = new JSONArray(message.data.get("carouselImages"));

            // With an empty array the first call fails this test and the message is posted with
            // nothing cached.
            if (index < images.length()) {
                JSONObject jObj = images.getJSONObject(index);

                new BitmapFromURL(jObj.getString("image")) {
                    @Override
                    protected void onPostExecute(String base64Image) {
                        super.onPostExecute(base64Image);
                        // Every arriving image resets the position, so a freshly posted carousel
                        // always opens on its first image.
                        currentIndexes.put(message.id, 0);

                        JSONObject newImage = new JSONObject();

                        int j = index;

                        try {
                            if (json.has(message.id))
                                newImage = json.getJSONObject(message.id);

                            // Keys are decimal index strings ("0", "1", …), the same form
                            // handleCarousel looks up.
                            newImage.put(j + "", base64Image);
                            json.put(message.id, newImage);
                            j++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // More images left means the chain continues; otherwise the cache is saved
                        // and the notification is built.
                        if (j < images.length()) {
                            preloadImages(message, intent, context, j, json);
                        } else {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file);
                                fos.write(json.toString().getBytes());
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null)
                                    try {
                                        fos.close();
                                    } catch (IOException e) {

                                    }
                            }

                            // currentIndexes was just set to 0, so the posted message carries the
                            // first image's deeplink.
                            Message pm = setCarouselDeeplink(message);
                            generateNotification(context, pm, intent);
                        }
                    }
                }.execute();
            } else {
                generateNotification(context, message, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops one message's cached images and its large icon. The file is rewritten, and largeIcons
     * cleared, only when the file held an entry for that id.
     */
    public static void removeImagesFromFile(Context context, Message pm) {
        JSONObject json = UrlUtils.readFileAsJson(context.getFilesDir().getPath().toString() + UrlUtils.carouselImageFile);
        if (json.has(pm.id)) {
            json.remove(pm.id);

            try {
                if (largeIcons.containsKey(pm.id))
                    largeIcons.remove(pm.id);

                File file = new File(context.getFilesDir().getPath().toString() + carouselImageFile);
                FileOutputStream fos = null;
                fos = new FileOutputStream(file);
                fos.write(json.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            } catch (IOException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e.toString());
            }
        }
    }

    public static void generateNotification(Context context, Message message, Intent mIntent) {
        // First posts use carouselNav false, so the message's sound is applied.
        generateNotification(context, message, mIntent, false);
    }

    /**
     * carouselNav is true when a carousel is re-posted after navigation, and it suppresses the
     * sound. A message with both text and title empty is never posted.
     */
    public static void generateNotification(Context context, Message message, Intent mIntent, boolean carouselNav) {
        if (TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
            return;
        }

        // Defaults to the app icon. The name stored in SharedPrefUtils is looked up as a drawable,
        // then as a mipmap, and separately as a color resource for the accent. For a stored name
        // "ic_push", R.drawable.ic_push wins over R.mipmap.ic_push, and a color also named ic_push
        // sets the tint.
        int notificationIcon = context.getApplicationContext().getApplicationInfo().icon;
        Resources appR = context.getResources();
        // -1 marks "no color", so a configured color whose int value is -1 (opaque white,
        // 0xFFFFFFFF) is indistinguishable from none and is not applied.
        int color = -1;

        if (SharedPrefUtils.getIcon(context) != null) {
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
            try {
                // getIdentifier returns 0 when app_name is missing, and getText(0) then throws
                // Resources.NotFoundException. It is caught here, so the title stays "".
                title = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
            } catch (RuntimeException e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(message.text)
                .setAutoCancel(true);

        if (color != -1) {
            mBuilder.setColor(color);
        }

        Intent notificationIntent = new Intent(context, NotificationOnClickHandlerService.class);
        notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        // The request code adds a counter that grows on every post, so each content intent gets
        // its own PendingIntent instead of reusing an older one for the same message. The action
        // carries the message id, so two messages whose sums coincide still get separate ones.
        // message.id must parse as a decimal int, or this throws NumberFormatException.
        notificationIntent.setAction("content" + message.id);
        PendingIntent contentIntent = PendingIntent.getService(context, Integer.parseInt(message.id) + uniquePendingId, notificationIntent, 0);
        uniquePendingId++;
        mBuilder.setContentIntent(contentIntent);

        if (message.actions != null && !message.actions.isEmpty()) {
            // Each button's intent gets the action message.id + button.id, so buttons sharing the
            // same request code still get distinct PendingIntents. FLAG_CANCEL_CURRENT replaces
            // any earlier one so the extras are current. For id "42" and button "b1" the action is
            // "42b1".
            for (MessageAction button : message.actions) {
                Intent tempIntent = new Intent(context, NotificationOnClickHandlerService.class);
                tempIntent.setAction(message.id + button.id);
                tempIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                tempIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", button.id);
                PendingIntent p = PendingIntent.getService(context, Integer.parseInt(message.id), tempIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.addAction(R.drawable.no_image, button.title, p);
            }
        }

        mBuilder.setAutoCancel(true);

        // Priority, expanded styles and wearable backgrounds are applied only on API 16 and above.
        // Older devices get the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (message.data.containsKey("priority")) {
                try {
                    // The value must be a decimal int. NotificationCompat priorities run from -2
                    // to 2, and a non-numeric value is logged and ignored.
                    mBuilder.setPriority(Integer.parseInt(message.data.get("priority")));
                } catch (NumberFormatException numE) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Error parsing notification priority level");
                }
            }

            // When there is an image to fetch, posting is deferred to NotificationImageHandler,
            // which applies the style itself. Otherwise the text style is set and the notification
            // is posted synchronously below.
            if (message.icon != null || message.picture != null || message.data.containsKey("wearBackground")) {
                //There is an image (icon or picture, or wearable background) to download before posting.
                new NotificationImageHandler(mBuilder, message, context, mIntent, carouselNav).execute();
            } else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.text));

                // The wear background name comes from SharedPrefUtils and is resolved as a
                // drawable first, then a mipmap, as the icon is.
                if (SharedPrefUtils.getWearNotificationBackground(context) != null) {
                    int backgroundId = appR.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "drawable", context.getPackageName());
                    if (backgroundId == 0) {
                        backgroundId = appR.getIdentifier(SharedPrefUtils.getWearNotificationBackground(context), "mipmap", context.getPackageName());
                    }

                    if (backgroundId != 0) {
                        Bitmap bm = BitmapFactory.decodeResource(appR, backgroundId);
                        if (bm != null) {
                            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(bm);
                            mBuilder.extend(wearableExtender);
                        }
                    }
                }

                postNotification(mBuilder, message, context, mIntent, carouselNav);
            }
        } else {
            postNotification(mBuilder, message, context, mIntent, carouselNav);
        }
    }

    /**
     * Replaces the expanded view with the carousel layout showing the cached image at the current
     * position, wrapping out-of-range values. With three cached images, 3 becomes 0 and -1 becomes
     * 2. Any failure, such as no stored index (unboxing null throws), no cache entry or bad
     * Base64, is logged and the notification is returned unchanged.
     */
    public static Notification handleCarousel(Message message, Notification notification, Context context) {

        try {
            JSONObject json = readFileAsJson(context.getFilesDir().getPath().toString() + carouselImageFile);

            int currentIndex = currentIndexes.get(message.id);
            JSONObject relevantImages = json.getJSONObject(message.id);

            // Wrapping counts the cached keys, not the array in the message data, so only stored
            // images are reachable.
            if (currentIndex < 0)
                currentIndex = relevantImages.names().length() - 1;
            if (currentIndex >= relevantImages.names().length())
                currentIndex = 0;

            currentIndexes.put(message.id, currentIndex);

            RemoteViews mView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.sample_notification_layout);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setListeners(context, mView, message);
                // Looks up the image by the decimal index string written by preloadImages.
                setBitmap(mView, R.id.bigPicImage, Base64.decode(relevantImages.getString(currentIndex + "").getBytes(), Base64.DEFAULT));
                mView.setTextViewText(R.id.notificationTitle, message.title);
                mView.setTextViewText(R.id.notificationText, message.text);

                if (largeIcons.get(message.id) != null) {
                    // Decoded with NO_WRAP to match how BitmapFromURL encoded the icon.
                    byte[] ba = Base64.decode(largeIcons.get(message.id), Base64.NO_WRAP);
                    mView.setImageViewBitmap(R.id.iconview, BitmapFactory.decodeByteArray(ba, 0, ba.length));
                } else {
                    mView.setImageViewResource(R.id.iconview, context.getApplicationContext().getApplicationInfo().icon);
                }
                // bigContentView is the expanded layout field, available from API 16, which is why
                // it sits inside the version check.
                notification.bigContentView = mView;
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        return notification;
    }

    /**
     * The notification id is the parsed message.id, so posting the same message again replaces the
     * shown notification in place; carousel navigation relies on this. message.id must parse as an
     * int.
     */
    public static void postNotification(NotificationCompat.Builder mBuilder, Message message, Context context, Intent mIntent, boolean carouselNav) {

        Notification notification = mBuilder.build();

        if (message.data.containsKey("carouselImages")) {
            notification = handleCarousel(message, notification, context);
        }

        if (!carouselNav) {
            String sound = message.sound;
            if (sound == null || sound.equals("") || sound.equals("default")) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else if (!sound.equals("silent")) {
                int extensionIndex = sound.lastIndexOf('.');
                if (extensionIndex >= 0) {
                    sound = sound.substring(0, extensionIndex);
                }
                Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                notification.sound = notificationSound;
            }
        }

        Intent deleteIntent = new Intent(context, CoreBroadcastReceiver.class);
        deleteIntent.setAction(UrlUtils.deleteIntentAction);
        deleteIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        // Flags 0 means an existing PendingIntent with the same request code and intent is
        // returned as is, keeping the extras it was first created with.
        notification.deleteIntent = PendingIntent.getBroadcast(context, Integer.parseInt(message.id), deleteIntent, 0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(Integer.parseInt(message.id), notification);
    }

    /**
     * Both arrow intents have no action and differ only in extras, which PendingIntent matching
     * ignores. Their request codes (id + R.id.carouselLeft + 100, and id + R.id.carouselRight)
     * therefore keep them apart, and FLAG_CANCEL_CURRENT makes each click deliver the latest
     * message.
     */
    public static void setListeners(Context context, RemoteViews view, Message message) {
        Intent leftButton = new Intent(context, NotificationOnClickHandlerService.class);
        leftButton.putExtra("carouselButton", "leftButton");
        leftButton.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        PendingIntent pLeftArrow = PendingIntent.getService(context, Integer.parseInt(message.id) + R.id.carouselLeft + 100, leftButton, PendingIntent.FLAG_CANCEL_CURRENT);
        view.setOnClickPendingIntent(R.id.carouselLeft, pLeftArrow);

        Intent rightButton = new Intent(context, NotificationOnClickHandlerService.class);
        rightButton.putExtra("carouselButton", "rightButton");
        rightButton.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        PendingIntent pRightArrow = PendingIntent.getService(context, Integer.parseInt(message.id) + R.id.carouselRight, rightButton, PendingIntent.FLAG_CANCEL_CURRENT);
        view.setOnClickPendingIntent(R.id.carouselRight, pRightArrow);
    }

    /**
     * Copies the deeplink of the image at the current position into the message, wrapping against
     * the array length as handleCarousel does. Without a stored position the message is unchanged,
     * and a parse error or missing "deeplink" is printed and the message is returned as it stands.
     */
    public static Message setCarouselDeeplink(Message message) {
        try {
            JSONArray images = new JSONArray(message.data.get("carouselImages"));
            if (currentIndexes.containsKey(message.id)) {
                int index = currentIndexes.get(message.id);
                if (index < 0)
                    index = images.length() - 1;
                if (index >= images.length())
                    index = 0;

                JSONObject jObj = images.getJSONObject(index);
                message.deeplink = jObj.getString("deeplink");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }


    /**
     * Returns the image as a Base64 PNG without line breaks, or null for an empty URL, an
     * IOException or content that does not decode as an image. Callers receive it in
     * onPostExecute on the main thread.
     */
    public static class BitmapFromURL extends AsyncTask<Void, Void, String> {

        private String urlString;

        public BitmapFromURL(String src) {
            this.urlString = src;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!TextUtils.isEmpty(urlString)) {
                HttpURLConnection connection = null;
                try {

                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    InputStream in = connection.getInputStream();
                    // Decodes at full size, then re-encodes as PNG. The quality value has no
                    // effect for PNG, which is lossless.
                    Bitmap myBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (myBitmap == null)
                        return null;
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    // NO_WRAP keeps the string on one line. handleCarousel's DEFAULT decode also
                    // accepts unwrapped input.
                    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Fetches the icon, big picture and wear background on a background thread, then applies them
     * to the builder and posts on the main thread. The context is held only weakly, so this task
     * does not keep it alive.
     */
    public static class NotificationImageHandler extends AsyncTask<Void, Void, Bitmap> {

        private NotificationCompat.Builder mBuilder;
        private Message mMessage;
        private WeakReference<Context> mContextHolder;
        private Intent mIntent;
        private Bitmap mIcon;
        private Bitmap mPicture;
        private Bitmap mWearableBackground;
        private boolean mCarouselNav;

        public NotificationImageHandler(NotificationCompat.Builder builder, Message message, Context context, Intent intent, boolean carouselNav) {
            mBuilder = builder;
            mMessage = message;
            mContextHolder = new WeakReference<Context>(context);
            mIntent = intent;
            mCarouselNav = carouselNav;
        }

        /**
         * Returns null for an empty URL, an IOException or content that does not decode. The
         * connection is disconnected in every case.
         */
        private Bitmap getImage(String urlString) {
            if (!TextUtils.isEmpty(urlString)) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    return bitmap;
                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            mIcon = getImage(mMessage.icon);
            mPicture = getImage(mMessage.picture);
            // A missing "wearBackground" key gives null, which getImage treats like an empty URL.
            mWearableBackground = getImage(mMessage.data.get("wearBackground"));
            return null;
        }

        /**
         * generateNotification starts this task only on API 16 and above, matching the annotation.
         */
        @TargetApi(16)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (mIcon != null) {
                mBuilder.setLargeIcon(mIcon);
            }

            // With a picture, the message text becomes the summary line under it.
            if (mPicture != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(mPicture)
                        .setSummaryText(mMessage.text));
            } else {
                //If no picture use a BigTextStyle
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage.text));
            }

            if (mWearableBackground != null) {
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(mWearableBackground);
                mBuilder.extend(wearableExtender);
            }

            // carouselNav is passed through so a re-posted carousel stays silent.
            postNotification(mBuilder, mMessage, mContextHolder.get(), mIntent, mCarouselNav);
        }
    }

    private static void setBitmap(RemoteViews views, int resId, byte[] ba) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // The decoded bitmap is parcelled into the RemoteViews, so a large image makes the whole
        // notification update larger.
        views.setImageViewBitmap(resId, BitmapFactory.decodeByteArray(ba, 0, ba.length));
    }
}
