package ie.nordavex.extremepush.util;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/**
 * Runs the ImageHandlerJob that UrlUtils.generateNotification kept in UrlUtils.imageJobData under
 * this job's id. The images are downloaded and the notification, if still shown, is posted again
 * with its large icon and big picture.
 */
@TargetApi(Build.VERSION_CODES.M)
public class ImageHandlerJobService extends JobService {
    private static final String TAG = ImageHandlerJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        ImageHandlerJob job = UrlUtils.imageJobData == null ? null : UrlUtils.imageJobData.remove(params.getJobId());
        // The job data lives only in the process that scheduled the job.
        if (job == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No image job data for job " + params.getJobId());
            return false;
        }
        // The downloads run in the task started here, so the job itself is finished.
        ImageHandlerJob.handleNotificationImage(job, getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
