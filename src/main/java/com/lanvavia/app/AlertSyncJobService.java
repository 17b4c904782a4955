/*
 * Runs one alert sync on its own thread each time JobScheduler starts the job, then reports back
 * through jobFinished. A generation counter, guarded by stateLock, ties each worker thread to the
 * start that created it. onStopJob raises the counter and interrupts the worker. A stopped run
 * therefore skips AlertEngine if it has not begun yet, and it never calls jobFinished. Returning
 * true from onStopJob asks the system to retry. needsReschedule starts as true, so a crash also
 * asks for a retry.
 */
package com.lanvavia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Ejecuta una única sincronización periódica de alertas. */
public class AlertSyncJobService extends JobService {
    private final Object stateLock = new Object();
    private Thread worker;
    private int generation;

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        Thread thread;
        synchronized (stateLock) {
            // Each start gets a new number that the worker later compares against the shared
            // counter.
            final int runGeneration = ++generation;
            thread = worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean needsReschedule = true;
                    try {
                        if (isCurrent(runGeneration)) {
                            needsReschedule = AlertEngine.run(AlertSyncJobService.this).shouldRetry();
                        }
                    } catch (RuntimeException error) {
                        AppLog.warning("background_sync_crash", error);
                    } finally {
                        // Only the worker from the latest start clears the field and reports; a
                        // worker from a stopped run stays silent.
                        if (finishCurrent(runGeneration)) {
                            jobFinished(parameters, needsReschedule);
                        }
                    }
                }
            }, "LanvaVia-alert-sync");
        }
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Thread interruptedWorker;
        synchronized (stateLock) {
            generation += 1;
            interruptedWorker = worker;
            worker = null;
        }
        if (interruptedWorker != null) interruptedWorker.interrupt();
        return true;
    }

    private boolean isCurrent(int expectedGeneration) {
        synchronized (stateLock) {
            return generation == expectedGeneration;
        }
    }

    private boolean finishCurrent(int expectedGeneration) {
        synchronized (stateLock) {
            if (generation != expectedGeneration) return false;
            worker = null;
            return true;
        }
    }
}
