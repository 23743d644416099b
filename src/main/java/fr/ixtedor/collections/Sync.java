/*
 * Background sync: a periodic job, about every six hours on a network, that refreshes Store and
 * redraws the widgets. apply schedules it while an account is paired and the background-sync
 * setting is on, and cancels it otherwise; reset drops the job and applies the setting again.
 */
package fr.ixtedor.collections;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class Sync extends JobService {

    static final int JOB_ID = 4207;
    private static final long EVERY_MS = 6 * 60 * 60 * 1000L;

    static void apply(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        Prefs p = new Prefs(ctx);
        if (!p.hasToken() || !p.backgroundSync()) {
            js.cancel(JOB_ID);
            return;
        }
        if (js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, Sync.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .setPersisted(true)
                .build());
    }

    static void reset(Context ctx) {
        ctx.getSystemService(JobScheduler.class).cancel(JOB_ID);
        apply(ctx);
    }

    @Override public boolean onStartJob(JobParameters params) {
        final Context app = getApplicationContext();
        new Thread(() -> {
            String err = Store.I.refresh(app);
            Widgets.updateAll(app);
            jobFinished(params, err != null);
        }, "ixtedor-collections-sync").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
