/*
 * Creates and picks Android 8+ notification channels. One method builds a default and a
 * high-importance channel, and their ids and names depend on the badge setting stored in
 * SharedPrefUtils. Another builds a pair of channels for each custom sound and records sound names
 * in a JSON object kept in shared preferences, so each sound is set up once.
 * addChannelToNotification then tries a channel named after the sound, and otherwise falls back to
 * one of the four fixed ids, chosen by the same badge setting and the message priority.
 */
package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Fixed channel ids. The two non-badge ids are separate so that a badge-free pair can exist
     * beside the badge pair, since re-creating an existing channel id does not change most of its
     * settings.
     */
    private static final String PRIORITY_CHANNEL_ID = "xp_priority_channel";
    public static final String NO_DOTS_PRIORITY_CHANNEL_ID = "xp_nd_priority_channel";
    public static final String NO_DOTS_CHANNEL_ID = "xp_nd_channel";
    public static final String DEFAULT_CHANNEL_ID = "xp_default_channel";

    public static void createNotificationChannel(Context c) {
        if (c != null) {
            NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id;
            String priority_id;
            // The badge setting picks both ids: on gives xp_default_channel and
            // xp_priority_channel, off gives xp_nd_channel and xp_nd_priority_channel.
            if (SharedPrefUtils.getNotificationBadgeEnabled(c)) {
                id = DEFAULT_CHANNEL_ID;
                priority_id = PRIORITY_CHANNEL_ID;
            } else {
                id = NO_DOTS_CHANNEL_ID;
                priority_id = NO_DOTS_PRIORITY_CHANNEL_ID;
            }

            String name = SharedPrefUtils.getNotificationChannelName(c);

            // An empty stored name falls back to the app label, or to "default_channel" if that
            // lookup throws.
            if (name.equals("")) {
                name = attemptToGetAppName(c);
            }

            // The priority name is built before the no-dots suffix is added, so with name "Shop"
            // and badges off the results are "Shop_nd" and "priority_Shop_nd".
            String priorityName = "priority_" + name;

            // The user-visible name of the channel.
            if (!SharedPrefUtils.getNotificationBadgeEnabled(c)) {
                name += "_nd";
                priorityName += "_nd";
            }

            String description;
            String priorityDescription;
            if (SharedPrefUtils.getNotificationBadgeEnabled(c)) {
                description = "The default notification channel used by this app";
                priorityDescription = "The priority notification channel used by this app";
            }
            else{
                description = "The default notification channel used by this app, no dots";
                priorityDescription = "The priority notification channel used by this app, no dots";
            }
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            int priorityImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            NotificationChannel pChannel = new NotificationChannel(priority_id, priorityName, priorityImportance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            pChannel.setDescription(priorityDescription);
            mChannel.enableLights(true);
            pChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                mChannel.setLightColor(Color.RED);
                pChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                pChannel.enableVibration(true);
                // The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates 250 ms.
                mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                pChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                if (!SharedPrefUtils.getNotificationBadgeEnabled(c)) {
                    // Badges are turned off only on the no-dots pair, and the channels keep the
                    // platform default otherwise.
                    mChannel.setShowBadge(false);
                    pChannel.setShowBadge(false);
                }
                // Calling this again with ids that already exist keeps their original importance,
                // sound and vibration.
                mNotificationManager.createNotificationChannel(mChannel);
                mNotificationManager.createNotificationChannel(pChannel);
        }
    }

    /**
     * Creates the given notification channel for android O+
     * @param c context
     * @param mChannel notification channel to be created
     */
    public static void createOwnNotificationChannel(Context c, NotificationChannel mChannel) {
        // A null context returns silently and creates nothing.
        if (c == null)
            return;

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Creates Notification channel with the specific channel name and specific sound
     * @param c context
     * @param channelName channel name to be displayed
     * @param sound notification sound to be played
     */
    public static void createNotificationChannel(Context c, String channelName, String sound) {
        if (c == null) return;

        // The sound name doubles as the channel id, so "chime" gives channels "chime" and
        // "chimepriority".
        String id = sound;
        String name = channelName;
        String description = "Notification channel with sound " + sound;
        JSONObject soundChannels = null;

        try {
            // The stored JSON maps each sound name to its channel name and is the only duplicate
            // check. A sound already present returns early, even if a different channel name is
            // passed.
            if(SharedPrefUtils.getNotificationSoundChannels(c) != null){
                soundChannels = new JSONObject(SharedPrefUtils.getNotificationSoundChannels(c));
            }
            if(soundChannels!=null) {
                if (soundChannels.has(sound)) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Notification Channel already exists");
                        return;
                }
            }
            else{
                soundChannels = new JSONObject();
            }
            soundChannels.put(sound, channelName);
        }catch(JSONException e){
            LogEventsUtils.sendLogTextMessage(TAG, "Notification Channel not created due to JSON Exception");
            return;
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        NotificationChannel iChannel = new NotificationChannel(id + "priority", name + "priority", NotificationManager.IMPORTANCE_HIGH);

        mChannel.setDescription(description);
        mChannel.enableLights(true);
        iChannel.setDescription(description);
        iChannel.enableLights(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        mChannel.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + sound), audioAttributes);
        iChannel.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + sound), audioAttributes);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
        mNotificationManager.createNotificationChannel(mChannel);
        iChannel.setLightColor(Color.RED);
        iChannel.enableVibration(true);
        iChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
        mNotificationManager.createNotificationChannel(iChannel);
        // The sound is recorded only after both channels are registered, so an early return leaves
        // it unrecorded and a later call tries again.
        SharedPrefUtils.setNotificationSoundChannels(soundChannels.toString(), c);
    }

    /**
     * Returns the app label. A labelRes of 0 means no string resource, so the literal label is
     * used. Any exception, such as a null label, yields "default_channel".
     */
    public static String attemptToGetAppName(Context c){
        int stringId;
        String name;
        try {
            ApplicationInfo applicationInfo = c.getApplicationInfo();
            stringId = applicationInfo.labelRes;
            if(stringId == 0){
                name = applicationInfo.nonLocalizedLabel.toString();
            }
            else{
                name = c.getString(stringId);
            }
        }catch(Exception e){
            return "default_channel";
        }

        return name;
    }

    /**
     * Returns true only for a non-null context whose NotificationManager knows a channel with that
     * id.
     */
    public static boolean hasXPNotificationChannel(Context c, String channelID){
        if (c != null) {
            NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelID);
            if(mChannel!=null)
                return true;
        }
        return false;
    }

    /**
     * Sets the builder's channel in priority order: a registered channel whose id equals the
     * sound, then the badge or no-dots pair, where priority 1 or more picks the high-importance
     * id. Only the plain sound id is looked up, so with sound "chime" registered and priority 2
     * the result is "chime", not "chimepriority". With badges off and priority 0 the result is
     * xp_nd_channel.
     */
    public static NotificationCompat.Builder addChannelToNotification(Context mContext, NotificationCompat.Builder nb, String sound, int priority) {

        if (hasXPNotificationChannel(mContext, sound)) {
            nb.setChannelId(sound);
        }
        else if(SharedPrefUtils.getNotificationBadgeEnabled(mContext) && priority >= 1){
            nb.setChannelId(NotificationUtils.PRIORITY_CHANNEL_ID);
        }
        else if(SharedPrefUtils.getNotificationBadgeEnabled(mContext)){
            nb.setChannelId(NotificationUtils.DEFAULT_CHANNEL_ID);
        }
        else if(priority >= 1) {
            nb.setChannelId(NotificationUtils.NO_DOTS_PRIORITY_CHANNEL_ID);
        }else{
            nb.setChannelId(NotificationUtils.NO_DOTS_CHANNEL_ID);
        }
        return nb;
    }

}
