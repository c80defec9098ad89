/*
 * Checks the SDK's inbox against a server holding two inbox messages, an inbox base URL and a max
 * age. started enables the inbox with badge colours and a badge listener. It then waits for the
 * inbox HTML and badge requests, so the page is stored and the badge known before a test acts.
 * openInbox asks the SDK to open the inbox from the host and checks that the started intent
 * targets InboxActivity. It pauses the host and builds InboxActivity from that intent, the order
 * the system uses. A click's result travels back to the host through onActivityResult, which the
 * click test delivers by hand.
 */
package ie.nordavex.extremepush.ui;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ie.nordavex.extremepush.InboxListListener;
import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * The inbox: InboxActivity over the stored page, the menu item and badge, the badge and list
 * listeners, delete, a click in the inbox reaching the host; and when the page is fetched again.
 */
public class InboxTest extends SdkTest {
    /**
     * Filled by the badge update listener in the order the counts are reported. JUnit makes a new
     * instance for each test method, so each test starts with an empty list.
     */
    private final List<Integer> badges = new ArrayList<>();

    @Override
    protected JSONObject serverData() throws Exception {
        // inbox_max_age is in seconds: the staleness test lowers it to 2 and crosses it with a
        // 3-second sleep. Message 1 has a url, while message 2 does not.
        return new JSONObject("{inbox_base_url:'http://127.0.0.1:9/inbox/', inbox_max_age:3600, messages:["
                + "{id:'1', title:'T1', alert:'A1', url:'http://x.test/1', show:['inbox']},"
                + "{id:'2', title:'T2', alert:'A2', show:['inbox']}]}");
    }

    private PushConnector started() throws Exception {
        PushConnector pc = start(builder().setInboxEnabled(true).setInboxBadgeColors("#ff0000", "#00ff00")
                .setInboxBadgeUpdateListener((badge, holder) -> badges.add(badge)));
        // Both requests must have arrived before a test opens the inbox or reads badges; otherwise
        // the page or the count may not be there yet.
        await(PATH_INBOX_HTML, 1);
        await(PATH_INBOX_BADGE, 1);
        return pc;
    }

    /** Opens the inbox as the host does and returns the started InboxActivity. */
    private ActivityController<InboxActivity> openInbox(PushConnector pc) {
        pc.openInbox(activity.get());
        // openInbox starts InboxActivity for a result, so the intent is read from the host's
        // started-for-result record, not the application's queue.
        Intent started = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(InboxActivity.class.getName(), started.getComponent().getClassName());
        // Pausing the host before building the new activity follows the system's order when one
        // activity starts another.
        activity.pause();
        return Robolectric.buildActivity(InboxActivity.class, started).setup();
    }

    @Test
    public void openInboxShowsTheStoredPage() throws Exception {
        PushConnector pc = started();
        ActivityController<InboxActivity> inbox = openInbox(pc);
        WebView page = webView(inbox.get().getWindow().getDecorView());
        // The stored page is loaded as data with the server's base URL rather than fetched by URL,
        // so the check reads getLastLoadDataWithBaseURL.
        assertEquals("http://127.0.0.1:9/inbox/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("T2: A2"));
        // closed, it can be opened again
        js(page, "close");
        // The inbox pauses before the host resumes and is destroyed after it, as on a device.
        // Opening again must then pass the same checks.
        inbox.pause();
        activity.resume();
        inbox.stop().destroy();
        openInbox(pc);
    }

    @Test
    public void withoutAPageTheInboxSaysItIsUnavailable() throws Exception {
        // No inbox is enabled and no page has been fetched, so InboxActivity shows the unavailable
        // message as the content view's first child.
        PushConnector pc = start(builder().setInboxUnavailableMessage("Offline"));
        View content = openInbox(pc).get().findViewById(android.R.id.content);
        assertEquals("Offline", ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
    }

    @Test
    public void theBadgeReachesTheMenuItemListenerAndCallback() throws Exception {
        PushConnector pc = started();
        // At this point the listener has fired exactly once, with the badge of 2.
        assertEquals(List.of(2), badges);
        // A PopupMenu supplies a real Menu for the host's onCreateOptionsMenu to fill in, without
        // needing an action bar.
        Menu menu = new PopupMenu(activity.get(), null).getMenu();
        activity.get().onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.xp_inbox_menu_items);
        TextView badge = item.getActionView().findViewById(R.id.xp_inbox_badge);
        // Text, visibility and colour are joined into one string so a failure shows all three. The
        // badge should be visible, read 2 and use Color.GREEN, the colour the builder's second
        // badge colour gives.
        assertEquals("2 " + View.VISIBLE + " " + Color.GREEN, badge.getText() + " " + badge.getVisibility() + " " + badge.getCurrentTextColor());
        // The badge's button must open the inbox just as openInbox does, starting InboxActivity
        // for a result.
        item.getActionView().findViewById(R.id.xp_inbox_button).performClick();
        assertEquals(InboxActivity.class.getName(),
                shadowOf(activity.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        List<String> answers = new ArrayList<>();
        pc.retrieveInboxBadge(new XPCallbackHandler() {
            public void onSuccess(JSONObject response) { answers.add(response.toString()); }
            public void onFailure(JSONObject response) { answers.add("failure " + response); }
        });
        await(PATH_INBOX_BADGE, 2);
        // The callback runs once the second badge request's answer has been handled by the looper.
        // It is expected once, with the same count and changed false.
        assertEquals(List.of("{\"success\":true,\"badge\":2,\"changed\":false}"), answers);
    }

    @Test
    public void theListAndDeleteReachTheServer() throws Exception {
        List<String> ids = new ArrayList<>();
        PushConnector pc = started();
        pc.setInboxListListener(new InboxListListener() {
            public void inboxListReceived(ArrayList<InboxMessageListItem> list, java.lang.ref.WeakReference<android.content.Context> holder) {
                for (InboxMessageListItem i : list) ids.add(i.message.id);
            }
            public void inboxListFailed() { ids.add("failed"); }
        });
        // Offset 1 skips the first of the two messages, so the listener is expected to receive
        // only message 2.
        pc.inboxListWithOffset(app, 1, 10);
        await(PATH_INBOX_LIST, 1);
        assertEquals(List.of("2"), ids);
        pc.deleteInboxMessage("2", activity.get());
        assertEquals("2", await(PATH_INBOX_DELETE, 1).getString("action_id"));
        // The delete sends the message id as action_id and makes the badge listener fire a second
        // time, now with 1.
        assertEquals(List.of(2, 1), badges);
    }

    @Test
    public void aClickInTheInboxReachesTheHostOnce() throws Exception {
        PushConnector pc = started();
        ActivityController<InboxActivity> inbox = openInbox(pc);
        // Clearing earlier starts leaves the loop below to count only the intents the click
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // The host is stopped while the inbox is on top, as it would be on a device.
        activity.stop();
        // A click with open:1 and a url is expected to finish the inbox at once.
        js(webView(inbox.get().getWindow().getDecorView()), "buttonClick", "{id:'1', url:'http://x.test/1', button:'b', open:1}");
        assertTrue(inbox.get().isFinishing());
        inbox.pause().stop().destroy();
        // the host comes back and, as it forwards onActivityResult, gets the inbox's result too
        activity.restart();
        // The inbox's result code and intent are handed to the host, which forwards them to the
        // SDK. The action report and the view intent checked below are expected to follow from
        // that.
        shadowOf(activity.get()).receiveResult(inbox.get().getIntent(), shadowOf(inbox.get()).getResultCode(),
                shadowOf(inbox.get()).getResultIntent());
        activity.resume();
        JSONObject hit = await(PATH_ACTION, 1);
        assertEquals("1 b 1 true", hit.getString("action_id") + " " + hit.getString("button") + " " + hit.getInt("click") + " " + hit.getBoolean("inbox"));
        List<String> views = new ArrayList<>();
        // Every started intent is drained, so a duplicate ACTION_VIEW for the same url would
        // lengthen the list and fail the check.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) views.add(i.getAction() + " " + i.getDataString());
        assertEquals(List.of(Intent.ACTION_VIEW + " http://x.test/1"), views);
        // The extra wait gives a late second action report time to arrive, so a count of 1 shows
        // the click was reported only once.
        Thread.sleep(300);
        assertEquals(1, server.requests(PATH_ACTION).size());
    }

    @Test
    public void thePageIsFetchedAgainOnlyOnceItIsStale() throws Exception {
        // A 2-second max age lets the test cross it with the 3-second sleep below.
        server.data().put("inbox_max_age", 2);
        started();
        // the next app start, within max_age
        activity.pause().stop().destroy();
        // A new host activity after the old one is destroyed stands for the next app start. Within
        // max age no second HTML request arrives during the 300 ms wait.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        Thread.sleep(300);
        assertEquals(1, server.requests(PATH_INBOX_HTML).size());
        // After this sleep the stored page is older than max age, so the next start must fetch it
        // again.
        Thread.sleep(3000);
        activity.pause().stop().destroy();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        await(PATH_INBOX_HTML, 2);
    }

    @Test
    public void anInboxInAppOpensWholeOnceTheInboxCloses() throws Exception {
        PushConnector pc = start(builder().setInboxEnabled(true).setEnableInApp(true));
        // The result intent is built by hand, so no InboxActivity runs; it carries message 2, open
        // 1 and an in-app url.
        pc.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("open", 1)
                .putExtra("inapp", "http://127.0.0.1:9/ia.html"));
        // The popup is expected only once the host is back in the foreground, after this pause and
        // resume and an idle of the looper.
        activity.pause().resume();
        idle();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("http://127.0.0.1:9/ia.html", shadowOf(page).getLastLoadedUrl());
    }
}
