package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

public class StartTest extends SdkTest {

    @Test
    public void registersTheDeviceAndStoresItsServerId() throws Exception {
        PushConnector pc = start(builder());
        assertNotNull(pc);
        JSONObject register = server.requests(XtremeRestClient.PATH_DEVICE_REGISTER).get(0);
        assertEquals("example-app-key", register.getString("appkey"));
        String id = server.devices().get(0).getString("id");
        assertEquals(id, SharedPrefUtils.getServerDeviceId(app));
        assertEquals(id, await(XtremeRestClient.PATH_DEVICE_UPDATE, 1).getString("id"));
    }

    @Test
    public void secondTestStartsFromAFreshState() throws Exception {
        start(builder());
        assertEquals(1, server.requests(XtremeRestClient.PATH_DEVICE_REGISTER).size());
    }
}
