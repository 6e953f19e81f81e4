/*
 * Runs as a job whose only work is to schedule a periodic job for DownloadZipJobService, through a
 * static JobScheduler reference. Callers must supply that reference with setJobScheduler first.
 * Until they do, both scheduling and cancelling only log a warning. The periodic job uses id 2,
 * and both onStopJob and cancelScheduledJob cancel it by that id.
 */
package com.sap.content2go.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Service that schedules DownloadZipJobService to run at regular intervals. */
public class BackgroundJobInitiator extends JobService
{
    /**
     * Period in milliseconds: 20 * 60 * 1000 = 1,200,000 ms.
     */
    private static final int POLLING_PERIOD = 20 * 60 * 1000;  // 20 min

    /**
     * Shared by every instance and by the static cancel method, and null until setJobScheduler is
     * called.
     */
    private static JobScheduler sJobScheduler;

    private static final Logger sLogger = LoggerFactory.getLogger(BackgroundJobInitiator.class);

    private static final int BACKGROUND_DOWNLOAD_JOB_ID = 2;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        sLogger.info("Scheduling background download job.");

        if (sJobScheduler == null)
        {
            sLogger.warn("Failed to schedule background download. Missing reference to JobScheduler");
            return false;
        }

        ComponentName componentName = new ComponentName(this, DownloadZipJobService.class);
        // The periodic job has no network or other constraints, only its period.
        JobInfo jobInfo = new JobInfo.Builder(BACKGROUND_DOWNLOAD_JOB_ID, componentName)
                .setPeriodic(POLLING_PERIOD)
                .build();

        // Scheduling again with the same id replaces any job already scheduled under that id, so
        // repeated runs keep a single periodic job.
        sJobScheduler.schedule(jobInfo);

        // All work is done synchronously here, so the job is reported finished without a
        // reschedule, and false tells the system nothing is still running.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Stopping this job also cancels the periodic download it scheduled.
        cancelScheduledJob();
        return false;
    }

    public static void setJobScheduler(JobScheduler jobScheduler)
    {
        sJobScheduler = jobScheduler;
    }

    public static void cancelScheduledJob()
    {
        if (sJobScheduler == null)
        {
            sLogger.warn("Failed to cancel background download. Missing reference to JobScheduler");
            return;
        }

        sJobScheduler.cancel(BACKGROUND_DOWNLOAD_JOB_ID);
        sLogger.info("Background download job cancelled.");
    }
}
