/*
 * Handles a successful event-hit reply by logging and parsing the body, then working through each
 * push message in turn. For each message it reports receipt to the server, plays any requested
 * sound, broadcasts the message and, when the app's activity is not marked visible, posts a
 * notification. The context is held weakly, so a pending request does not keep it alive. If the
 * context has been collected, or parsing yields null, nothing further happens. Custom sounds run
 * in a fixed order: open the asset, hand its descriptor to a fresh player, then prepare and start.
 * Any failure in those steps is logged and the player released, without stopping the broadcast or
 * notification.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.EventHitResponse;
import ie.nordavex.extremepush.api.model.PushMessage;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;

final class EventHitResponseHandler extends LogResponseHandler {

    private static final String TAG = EventHitResponseHandler.class
            .getSimpleName();
    /**
     * Weak so this handler never extends the context's lifetime; it is dereferenced once per
     * response.
     */
    private WeakReference<Context> contextHolder;

    public EventHitResponseHandler(Context c, String tag, String logMessage) {
        super(tag, logMessage);
        contextHolder = new WeakReference<Context>(c);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String content) {
        LogEventsUtils.sendLogTextMessage(TAG,
                "Received message:" + content);
        EventHitResponse eventHitResponse = ResponseParser
                .parseEventHitResponse(content);
        // A null parse result means there is nothing to deliver, so no receipt, sound or broadcast
        // happens.
        if (eventHitResponse == null) {
            return;
        }
        final Context context = contextHolder.get();
        if (context == null) {
            return;
        }
        // Each custom sound gets its own player, which releases itself after its completed
        // playback, or is released here when it fails to start.
        final MediaPlayer.OnCompletionListener releaseOnCompletion =
                new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                };
        // Per message the order is receipt report, sound, broadcast, then optional notification.
        for (PushMessage message : eventHitResponse.getPushMessages()) {
            // Receipt is sent asynchronously, and its failure is reported to a separate
            // LogResponseHandler tagged with this class's TAG.
            XtremeRestClient.pushReceivedAsync(context,
                    message.pushActionId, new LogResponseHandler(TAG,
                            "PushReceived failed."));

            if (!TextUtils.isEmpty(message.sound)) {
                MediaPlayer mediaPlayer = null;
                try {
                    // The literal "default" selects the system notification sound; any other
                    // non-empty value is taken as an asset file name.
                    if (message.sound.equals("default")) {
                        playDefaultRingtone(context);
                    } else {
                        // A new player is created for each message with a custom sound; the shared
                        // completion listener frees it once playback ends.
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(releaseOnCompletion);
                        setupCustomSound(context, mediaPlayer, message.sound);
                        playSound(mediaPlayer);
                    }
                } catch (IllegalStateException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                } catch (IOException e) {
                    // A missing asset is logged, and the message is still broadcast and notified.
                    LogEventsUtils.sendLogTextMessage(TAG, "Couldn't find " + message.sound
                            + " in assets.");
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }
            }
            context.sendBroadcast(new Intent(
                    "ie.nordavex.extremepush.action_message").putExtra(
                    "ie.nordavex.extremepush.GCMIntenService.extras_push_message", message));

            boolean isActivityVisible = SharedPrefUtils
                    .getActivityVisible(context);

            // The flag comes from shared preferences; when it is true, only the broadcast delivers
            // the message.
            if (!isActivityVisible)
                UrlUtils.generateNotification(context, message);
        }
    }

    /**
     * Opens the named asset and points the player at that asset's byte range within the
     * descriptor. It throws IOException if the asset cannot be opened. Closing the descriptor in
     * finally is allowed because MediaPlayer no longer needs it once setDataSource returns.
     */
    private void setupCustomSound(Context context, final MediaPlayer mediaPlayer, String sound)
            throws IOException {
        AssetFileDescriptor afd = context
                .getApplicationContext()
                .getAssets().openFd(sound);
        try {
            mediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }

    /**
     * Prepares synchronously, blocking the calling thread until the player is ready, then starts
     * playback; on completion the listener releases the player.
     */
    private void playSound(final MediaPlayer mediaPlayer)
            throws IllegalStateException, IOException {
        mediaPlayer.prepare();
        mediaPlayer.start();

    }

    /**
     * Plays the default notification sound via a Ringtone, returning silently when no ringtone
     * resolves for that URI.
     */
    private void playDefaultRingtone(final Context context) {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(
                context.getApplicationContext(), notification);
        if (r == null)
            return;
        r.play();
    }

}
