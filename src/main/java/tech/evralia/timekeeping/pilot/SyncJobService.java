package tech.evralia.timekeeping.pilot;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Sends the queue and the sign-out revocations in the background once a network is available. It
 * also runs while signed out, so revocations still go.
 */
public final class SyncJobService extends JobService {
    private static final int JOB_ID = 4107;

    /** Replaces the one sync job. It waits for a network and for the queue pacing. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(SyncQueueSchedule.remaining(SecureStore.get(context), false)).build());
    }

    /** The work runs on SyncEngine's worker; the job asks to be run again while anything remains. */
    @Override public boolean onStartJob(JobParameters params) {
        SyncEngine.queue(this, more -> jobFinished(params, more));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
