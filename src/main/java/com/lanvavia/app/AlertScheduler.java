/*
 * Keeps one persisted periodic JobScheduler job for alert syncing in line with the product and
 * coupon alert preferences. update cancels the job when both preferences are off and schedules it
 * otherwise. schedule does nothing while a job with the same id is pending, so repeated calls keep
 * the running period. reschedule cancels first so that update builds a new job. System-service
 * failures are logged and never thrown to callers.
 */
package com.lanvavia.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/** Programa el sincronizador de alertas mediante JobScheduler. */
public final class AlertScheduler {
    /**
     * schedule, cancel and hasPendingJob all match this one id.
     */
    private static final int PERIODIC_JOB_ID = 7_310;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the shortest period JobScheduler accepts.
     */
    private static final long INTERVAL_MS = 15L * 60L * 1000L;
    /**
     * 300,000 ms, so each run may fall in the last 5 minutes of a 15-minute window; applied only
     * on Android N and later.
     */
    private static final long FLEX_MS = 5L * 60L * 1000L;
    /**
     * With the exponential policy, retries wait 30 s, then 60 s, then 120 s, and so on.
     */
    private static final long INITIAL_BACKOFF_MS = 30L * 1000L;

    private AlertScheduler() {
    }

    public static void update(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        if (!preferences.productsEnabled() && !preferences.couponsEnabled()) cancel(context);
        else schedule(context);
    }

    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // An existing pending job is left as it is, so calling update often does not reset its
            // timer.
            if (scheduler == null || hasPendingJob(scheduler)) return;

            JobInfo.Builder builder = new JobInfo.Builder(
                    PERIODIC_JOB_ID,
                    new ComponentName(context.getApplicationContext(), AlertSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // The setPeriodic overload that takes a flex value exists only from Android N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setPeriodic(INTERVAL_MS, FLEX_MS);
            else builder.setPeriodic(INTERVAL_MS);
            if (scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
                AppLog.warning("alert_schedule_rejected", null);
            }
        } catch (RuntimeException error) {
            AppLog.warning("alert_schedule_error", error);
        }
    }

    public static void cancel(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(PERIODIC_JOB_ID);
        } catch (RuntimeException error) {
            AppLog.warning("alert_cancel_error", error);
        }
    }

    /**
     * Without the cancel, schedule would find the old job still pending and keep it.
     */
    public static void reschedule(Context context) {
        cancel(context);
        update(context);
    }

    /**
     * A failed query counts as no pending job, so schedule goes on and replaces any job with the
     * same id.
     */
    private static boolean hasPendingJob(JobScheduler scheduler) {
        try {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == PERIODIC_JOB_ID) return true;
            }
        } catch (RuntimeException error) {
            AppLog.warning("alert_schedule_query_error", error);
        }
        return false;
    }
}
