/*
 * Runs the pending entries of the activity log as a job that requires any network connection.
 * schedule enqueues it and cancel removes it, both under id 0. onStartJob keeps the job open until
 * the repository's completion callback calls jobFinished. If the system stops the job before that,
 * it asks for a reschedule.
 */
package com.sap.content2go.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.sap.content2go.model.repositories.RepositoriesHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JobService responsible for doing all pending activities in the activity-log once a network
 * connection is available.
 */
public class PendingActivitiesService extends JobService
{
    private static final Logger sLogger = LoggerFactory.getLogger(PendingActivitiesService.class);

    /**
     * Id 0 keeps this job apart from the periodic download job, which uses id 2, in the same
     * JobScheduler.
     */
    private static final int PENDING_ACTIONS_JOB_ID = 0;

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        sLogger.info("Doing all pending activities in the background");

        // The callback runs when the repository has done all pending activities, and it closes the
        // job from there.
        RepositoriesHelper.getActivityLogRepository(this).doAllPendingActivities(() ->
        {
            sLogger.debug("Pending-activities job finished successfully");
            jobFinished(jobParameters, false /* wantsReschedule */);
        });

        // True keeps the job running after this method returns, until the callback calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        sLogger.warn("Pending-activities job failed. Rescheduling.");
        // True asks the system to reschedule the job, so pending activities are retried later.
        return true;
    }

    public static void schedule(Context context, JobScheduler jobScheduler)
    {
        ComponentName serviceComponent = new ComponentName(context, PendingActivitiesService.class);
        // NETWORK_TYPE_ANY delays the job until some network connection is available.
        JobInfo scheduledPendingActionsJob = new JobInfo.Builder(PENDING_ACTIONS_JOB_ID, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(scheduledPendingActionsJob);

        sLogger.info("Scheduled pending-activities job");
    }

    public static void cancel(JobScheduler jobScheduler)
    {
        // Removes the job by id whether or not it is currently scheduled.
        jobScheduler.cancel(PENDING_ACTIONS_JOB_ID);
    }
}
