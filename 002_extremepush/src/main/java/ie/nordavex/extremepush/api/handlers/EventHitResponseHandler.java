/*
 * Handles a successful event-hit response by parsing it into push messages and, for each one,
 * reporting receipt to the server, playing its sound, broadcasting it inside the app and posting a
 * notification when getActivityVisible reports false. The Context is held weakly, so handling
 * stops if the Context has been collected. For each message the steps run in that order, and a
 * sound failure is logged without stopping the broadcast or the notification.
 */
package ie.nordavex.extremepush.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.ResponseParser;
import ie.nordavex.extremepush.api.XtremeRestClient;
import ie.nordavex.extremepush.api.model.EventHitResponse;
import ie.nordavex.extremepush.api.model.PushMessage;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;

public final class EventHitResponseHandler extends LogResponseHandler {
    private static final String TAG = EventHitResponseHandler.class.getSimpleName();
    /**
     * Held weakly so that a pending HTTP callback does not keep the caller's Context alive; it is
     * read once per response.
     */
    private WeakReference<Context> contextHolder;

    public EventHitResponseHandler(Context context, String tag, String errorMssage) {
        super(tag, errorMssage);
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received message:" + responseString);

        // A null parse result ends handling silently, and nothing is reported, broadcast or
        // notified.
        final EventHitResponse response = ResponseParser.parseEventHitResponse(responseString);
        if (response == null)
            return;

        final Context context = contextHolder.get();
        // If the Context has been collected, the parsed messages are dropped without any receipt
        // report.
        if (context == null)
            return;

        // Each custom sound gets its own player, which releases itself on completion, or is
        // released here when it fails to start.
        final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        };
        for (PushMessage message : response.getPushMessages()) {
            // Receipt is reported first and asynchronously, with a handler that only logs, so a
            // failed report does not hold back the sound or the broadcast.
            XtremeRestClient.pushReceivedAsync(context,
                    message.pushActionId,
                    new LogResponseHandler(TAG, "PushReceived failed."));

            // A null or empty sound means silence, and the literal "default" plays the system
            // notification sound; any other value is taken as an asset name, so "chime.mp3" is
            // opened from the app's assets.
            if (!TextUtils.isEmpty(message.sound)) {
                MediaPlayer mediaPlayer = null;
                try {
                    if (message.sound.equals("default"))
                        playDefaultRingtone(context);
                    else {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(releaseOnCompletion);
                        setupCustomSound(context, mediaPlayer, message.sound);
                        playSound(mediaPlayer);
                    }
                } catch (IllegalStateException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                    // The player is still null when the default-ringtone branch threw, because
                    // only the custom branch creates one.
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                } catch (IOException e) {
                    // A missing asset is logged, and the message is still broadcast and notified.
                    LogEventsUtils.sendLogTextMessage(TAG, "Couldn't find " + message.sound + " in assets.");
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                }
            }

            context.sendBroadcast(new Intent("ie.nordavex.extremepush.action_message")
                    .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message));

            if (!SharedPrefUtils.getActivityVisible(context))
                UrlUtils.generateNotification(context, message);
        }
    }

    private void setupCustomSound(Context context, MediaPlayer mediaPlayer, String fileName) throws IOException {
        // The asset is opened through the application context, and openFd throws an IOException
        // when the name cannot be opened.
        AssetFileDescriptor afd = context.getApplicationContext().getAssets().openFd(fileName);
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally whether or not setDataSource succeeds; once setDataSource has
            // returned, MediaPlayer no longer needs the caller's descriptor.
            afd.close();
        }
    }

    private void playSound(MediaPlayer mediaPlayer) throws IllegalStateException, IOException {
        // prepare blocks until the player is ready, and start is valid only after it, otherwise an
        // IllegalStateException is thrown.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void playDefaultRingtone(Context context) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
        // getRingtone can return null when no ringtone resolves for the URI, and then nothing
        // plays.
        if (r == null)
            return;

        r.play();
    }
}
