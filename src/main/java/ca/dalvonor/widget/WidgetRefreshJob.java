/*
 * Keeps widget data refreshed through JobScheduler: ensure keeps a periodic job registered only
 * while a widget, delivery notifications or a queued photo need it, requestSync queues a one-off
 * run, and both call Sync.refresh and report completion on the main thread.
 */
package ca.dalvonor.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class WidgetRefreshJob extends JobService {
    private static final int JOB = 17011; private final Set<JobParameters> active = new HashSet<>();
    static void requestSync(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Runs once, at least one second later, when any network is available; scheduling the same
        // id again replaces a waiting run.
        scheduler.schedule(new JobInfo.Builder(17012,
            new ComponentName(context, WidgetRefreshJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(1000).setPersisted(true).build());
    }
    static void ensure(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!WidgetApplication.hasWidgets(context)
                && !DeliveryNotifications.enabled(context)
                && !PhotoOutbox.pending(context)) {
            scheduler.cancel(JOB);
            return;
        }
        // A pending periodic job is left alone so repeated calls do not restart its 15-minute
        // period.
        if (scheduler.getPendingJob(JOB) != null) return;
        JobInfo job = new JobInfo.Builder(JOB,
            new ComponentName(context, WidgetRefreshJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L).setPersisted(true).build();
        scheduler.schedule(job);
    }
    @Override public boolean onStartJob(JobParameters parameters) {
        if (!WidgetApplication.hasWidgets(this)
                && !DeliveryNotifications.enabled(this)
                && !PhotoOutbox.pending(this)) {
            ensure(this);
            return false;
        }
        active.add(parameters);
        // Returning true keeps the job open until jobFinished; the active check skips jobFinished
        // for a run the system already stopped.
        Sync.refresh(this, () -> new Handler(Looper.getMainLooper()).post(() -> {
            if (active.remove(parameters)) jobFinished(parameters, false);
        }));
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to reschedule the stopped run.
        active.remove(parameters); return true;
    }
}
