/*
 * Completes a push notification with its images. An ImageHandlerJob carries the notification
 * builder, message, intent and carousel flag. handleNotificationImage starts a
 * NotificationImageHandler that downloads the message's icon, picture and wearable background off
 * the main thread. It then applies them to the builder and posts the notification through
 * UrlUtils.postNotification. On API 23 and up the post happens only if a notification with the
 * message's derived ID is still active.
 */
package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHandlerJob {
    public static final String TAG = ImageHandlerJob.class.getSimpleName();
    public NotificationCompat.Builder mBuilder;
    public Message mMessage;
    public Intent mIntent;
    public boolean mCarouselNav;

    public ImageHandlerJob(NotificationCompat.Builder builder, Message message, Intent intent,boolean carouselNav) {
        this.mBuilder = builder;
        this.mMessage = message;
        this.mIntent = intent;
        this.mCarouselNav = carouselNav;
    }

    public static void handleNotificationImage(ImageHandlerJob job, Context context) {
        new NotificationImageHandler(job,context).execute();
    }

    /**
     * The notification ID is the whole message ID when it is shorter than nine characters,
     * otherwise its last nine characters; e.g. "1234567890123" gives 567890123, and nine digits
     * always fit in an int. With no active notifications the loop is skipped and the result is
     * false. A NullPointerException, such as from a null context, also yields false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkNotificationExists(Context context,Message message) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            StatusBarNotification[] notifications = nm.getActiveNotifications();

            for(StatusBarNotification notification : notifications){
                int pendingActionId = 0;
                if(message.id.length()>=9){
                    pendingActionId = Integer.parseInt(message.id.substring(message.id.length() - 9));
                }else {
                    pendingActionId = Integer.parseInt(message.id);
                }
                if(notification.getId() == pendingActionId){
                    return true;
                }
            }
            return false;
        }catch (NullPointerException e){
            return false;
        }
    }


    public static class NotificationImageHandler extends AsyncTask<Void,Void,Bitmap> {
        private NotificationCompat.Builder mBuilder;
        private Message mMessage;
        private WeakReference<Context> mContextHolder;
        private Intent mIntent;
        private Bitmap mIcon;
        private Bitmap mPicture;
        private Bitmap mWearableBackground;
        private boolean mCarouselNav;

        public NotificationImageHandler(ImageHandlerJob job, Context context){
            this.mBuilder = job.mBuilder;
            this.mMessage = job.mMessage;
            // The context is held weakly so the pending task does not keep it alive; the
            // constructor always creates the holder, only its referent can become null.
            this.mContextHolder = new WeakReference<>(context);
            this.mIntent = job.mIntent;
            this.mCarouselNav = job.mCarouselNav;
        }

        /**
         * Returns null for a null or empty URL, for an IOException (which is logged), or when
         * BitmapFactory cannot decode the stream; the stream and connection are closed in finally
         * on every path.
         */
        private Bitmap getImage(String urlString){
            if (!TextUtils.isEmpty(urlString)) {
                HttpURLConnection connection = null;
                InputStream in = null;
                try {
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in=connection.getInputStream();

                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    LogEventsUtils.sendLogErrorMessage(TAG,e);
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return null;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The three downloads run one after another on the background thread, and a missing
            // image simply leaves its field null; the message's data map must be non-null for the
            // third lookup.
            mIcon = getImage(mMessage.icon);
            mPicture = getImage(mMessage.picture);
            mWearableBackground = getImage(mMessage.data.get("wearBackground"));
            // The result value is unused; the bitmaps reach onPostExecute through the fields
            // instead.
            return null;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Only update the notification while it is still shown
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // If the context has been collected, get() returns null, checkNotificationExists
                // catches the resulting NullPointerException and returns false, so nothing is
                // posted. Below API 23 this check is skipped and the notification is always
                // posted.
                if(mContextHolder==null || !checkNotificationExists(mContextHolder.get(),mMessage)){
                    return;
                }
            }


            if (mIcon != null) {
                mBuilder.setLargeIcon(mIcon);
            }

            if (mPicture != null) {
                // With a picture the message text becomes the big-picture summary; without one,
                // BigTextStyle lets the full text expand instead.
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(mPicture)
                        .setSummaryText(mMessage.text));
            }else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mMessage.text));
            }

            // The wearable background is added only when it was downloaded; otherwise the builder
            // gets no wearable extender from this step.
            if(mWearableBackground != null){
                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                                .setBackground(mWearableBackground);
                mBuilder.extend(wearableExtender);
            }

            UrlUtils.postNotification(mBuilder,mMessage,mContextHolder.get(),mIntent, mCarouselNav);
        }
    }
}
