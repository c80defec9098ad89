/*
 * Checks how the in-app popup and its polling follow the host's lifecycle. polled starts the SDK
 * with in-app enabled and starts polling. It waits until message 42 is shown once and its delivery
 * reported, and each test then moves the host through stops, rotations, another activity or time.
 * idleFor advances the main looper's clock so the 30-second interval can be crossed without real
 * waiting. It then sleeps briefly and idles, so answers from OkHttp threads are handled.
 * shownPopups counts only PopupDialogs still showing, while getShownDialogs also keeps dismissed
 * ones.
 */
package ie.nordavex.extremepush.util;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.ui.PopupDialog;

/**
 * The rules the in-app job rests on: PopupDialogStateManager restoring or dropping the popup over
 * the host's lifecycle, and InAppPollStateManager's interval, stop and background handling.
 */
public class InAppStateTest extends SdkTest {
    private PushConnector pc;

    @Override
    protected JSONObject serverData() throws Exception {
        return new JSONObject("{interval:30, messages:[{id:'42', inapp:'http://127.0.0.1:9/a', show:['inapp']}]}");
    }

    private void polled() throws Exception {
        pc = start(builder().setEnableInApp(true));
        // Stopping before any poll was started must not fail or block the start that follows.
        pc.stopInappPoll(activity.get()); // nothing to stop yet
        pc.startInappPoll(activity.get());
        await(PATH_INAPP_POLL, 1);
        assertEquals(1, shownPopups());
        await(PATH_ACTION_DELIVERED, 1);
    }

    private static int shownPopups() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof PopupDialog && d.isShowing()) n++;
        return n;
    }

    private void idleFor(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(300);
        idle();
    }

    @Test
    public void thePopupIsRestoredAfterAStopUnlessClosed() throws Exception {
        polled();
        activity.pause().stop().restart().resume();
        idle();
        assertEquals(1, shownPopups());
        // Two dialogs have been shown in all, the first popup and the one restored after the stop,
        // and only one of them is still showing.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        js(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "close");
        activity.pause().stop().restart().resume();
        idle();
        assertEquals(0, shownPopups());
        // Restoring the popup must not report its delivery a second time.
        assertEquals(1, server.requests(PATH_ACTION_DELIVERED).size());
    }

    @Test
    public void rotationShowsThePopupAgainWithoutASecondDeliveryReport() throws Exception {
        polled();
        pc.onRotation(activity.get());
        // idleFor(0) runs what the rotation posted to the looper without moving the clock.
        idleFor(0);
        assertEquals(1, shownPopups());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(1, server.requests(PATH_ACTION_DELIVERED).size());
    }

    @Test
    public void anotherActivityDropsThePopup() throws Exception {
        polled();
        activity.pause();
        // A plain Activity started over the host stands for the user going to another screen. When
        // the host comes back, the popup is not restored.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        other.pause().stop().destroy();
        activity.restart().resume();
        idle();
        assertEquals(0, shownPopups());
    }

    @Test
    public void pollsFollowTheIntervalUntilStopped() throws Exception {
        polled();
        // At 29 seconds the 30-second interval has not passed, so still one poll. One more second
        // brings the second poll.
        idleFor(29);
        assertEquals(1, server.requests(PATH_INAPP_POLL).size());
        idleFor(1);
        await(PATH_INAPP_POLL, 2);
        pc.startInappPoll(activity.get());
        // Starting while already polling and then stopping leaves no poll running, so a further 30
        // seconds brings no third poll.
        pc.stopInappPoll(activity.get());
        idleFor(30);
        assertEquals(2, server.requests(PATH_INAPP_POLL).size());
    }

    @Test
    public void noPollInTheBackgroundAndOneOnReturn() throws Exception {
        polled();
        activity.pause().stop();
        // While the host is stopped, no poll is made even past the interval. Resuming the host
        // brings exactly one poll.
        idleFor(30);
        assertEquals(1, server.requests(PATH_INAPP_POLL).size());
        activity.restart().resume();
        await(PATH_INAPP_POLL, 2);
    }
}
