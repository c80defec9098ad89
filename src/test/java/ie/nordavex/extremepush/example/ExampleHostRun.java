package ie.nordavex.extremepush.example;

import static org.junit.Assert.assertNotNull;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ie.nordavex.extremepush.network.XtremeRestClient;

/**
 * The start: boots the example host under Robolectric against the stand-in server and prints what
 * the server received. Run with {@code mvn -q test -Dtest=ExampleHostRun}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleHostRun {

    @Test
    public void start() throws Exception {
        // Android starts the manifest's providers with the app; androidx.startup initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "ie.nordavex.extremepush.androidx-startup");
        Robolectric.buildActivity(ExampleActivity.class).setup();

        assertNotNull(ExampleApp.server.await(XtremeRestClient.PATH_DEVICE_REGISTER, 1, 10000));
        assertNotNull(ExampleApp.server.await(XtremeRestClient.PATH_DEVICE_UPDATE, 1, 10000));
        ExampleApp.server.printSummary();
    }
}
