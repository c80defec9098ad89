/*
 * Tests batched tag and impression hits sent through a running PushConnector to the test server.
 * Hits build up in a store until it reaches its limit, the app goes to the background, or a send
 * is requested. The static flags BundleMemory.tLock and iLock mark a batch in flight; while one is
 * set, a send request does not release the stored hits.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.net.URI;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Rules of batched hits (HitStrategy, BundleMemory): when a batch is released, the store limit,
 * and what happens to a batch the server never got.
 */
public class HitBatchingTest extends SdkTest {

    @Test
    public void aBatchIsReleasedWhenTheStoreFillsOrTheAppGoesToTheBackground() throws Exception {
        // With a store limit of 2, one tag waits and the second releases a batch of both.
        PushConnector pc = start(builder().setTagsBatchingEnabled(true).setTagsStoreLimit(2));
        pc.hitTag("a");
        Thread.sleep(300);
        assertTrue(server.requests(XtremeRestClient.PATH_TAGS).isEmpty());
        pc.hitTag("b");
        assertEquals(2, await(XtremeRestClient.PATH_TAGS, 1).getJSONArray("tags").length());

        pc.hitTag("c");
        // Going to the background releases the stored "c" on its own as the second tags request.
        activity.pause().stop();
        JSONArray tags = await(XtremeRestClient.PATH_TAGS, 2).getJSONArray("tags");
        assertEquals(1, tags.length());
        assertEquals("c", tags.getJSONObject(0).getString("tag"));
    }

    @Test
    public void whileABatchIsInFlightHitsWaitAndTheOldestGoPastTheLimit() throws Exception {
        PushConnector pc = start(builder().setTagsBatchingEnabled(true).setTagsStoreLimit(2));
        // Setting the lock by hand makes the SDK act as if a tag batch were already in flight.
        BundleMemory.tLock = true;
        pc.hitTag("a");
        pc.hitTag("b");
        // Three hits with a limit of 2: the oldest, "a", is dropped, and the send request is held
        // while the lock is set.
        pc.hitTag("c");
        pc.sendTags();
        Thread.sleep(300);
        assertTrue(server.requests(XtremeRestClient.PATH_TAGS).isEmpty());

        BundleMemory.tLock = false;
        // With the lock cleared, the send releases the newest two, in order.
        pc.sendTags();
        JSONArray tags = await(XtremeRestClient.PATH_TAGS, 1).getJSONArray("tags");
        assertEquals(2, tags.length());
        assertEquals("b", tags.getJSONObject(0).getString("tag"));
        assertEquals("c", tags.getJSONObject(1).getString("tag"));
    }

    @Test
    public void aBatchTheServerNeverGotIsKeptForTheNextRelease() throws Exception {
        PushConnector pc = start(builder().setImpressionsBatchingEnabled(true));
        // The port is kept so the server can come back on the same URL.
        int port = URI.create(server.url()).getPort();
        server.stop();
        pc.hitImpression("offline");
        pc.sendImpressions();
        // Waits for the failed send to finish and clear the impressions lock.
        until(() -> !BundleMemory.iLock);

        server.start(port);
        pc.hitImpression("online");
        pc.sendImpressions();
        JSONArray impressions = await(XtremeRestClient.PATH_IMPRESSIONS, 1).getJSONArray("impressions");
        assertEquals(2, impressions.length());
        // The batch that failed is kept and goes out first, ahead of the new hit, in one request.
        assertEquals("offline", impressions.getJSONObject(0).getString("impression"));
    }
}
