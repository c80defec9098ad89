package ie.nordavex.extremepush.util;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ie.nordavex.extremepush.testing.SdkTest;

/**
 * The periodic FCM token worker (TokenWorkManager), run as WorkManager runs a Worker: startWork
 * on the background executor of its WorkerParameters (work-testing is not in the build).
 */
public class TokenWorkerTest extends SdkTest {

    // The start schedules the worker once. While push is on it asks FCM for the token; FCM can't
    // answer here (no Play services), so WorkManager is told to retry and the stored token stays.
    // With push off it does nothing.
    @Test
    public void tokenWorkerIsScheduledAndRetriesWhileFcmCannotAnswer() throws Exception {
        start(builder());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("XP_TOKEN_WORKER").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(Collections.singleton(TokenWorkManager.class.getName()), work.get(0).getTags());

        String token = SharedPrefUtils.getRegistrationId(app);
        assertEquals(Result.retry(), runWorker());
        assertEquals(token, SharedPrefUtils.getRegistrationId(app));

        SharedPrefUtils.setGCMEnabled(false, app);
        assertEquals(Result.success(), runWorker());
    }

    private Result runWorker() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                    Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, background,
                    new WorkManagerTaskExecutor(background), WorkerFactory.getDefaultWorkerFactory(), null, null);
            return new TokenWorkManager(app, parameters).startWork().get(60, TimeUnit.SECONDS);
        } finally {
            background.shutdown();
        }
    }
}
