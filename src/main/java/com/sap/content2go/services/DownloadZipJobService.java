/*
 * Runs each time the periodic job fires and starts a card download. The model is initialised
 * first, and the download is attempted only when NetworkingHelper reports it is initialised. In
 * both cases the job is reported finished at once.
 */
package com.sap.content2go.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Service that downloads card updates when started regularly by BackgroundJobInitiator. */
public class DownloadZipJobService extends JobService
{
    private static final Logger sLogger = LoggerFactory.getLogger(DownloadZipJobService.class);

    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {
        // Done on every run because the job may start in a fresh process, before any other part of
        // the app has initialised the model.
        ModelHelper.init(getApplication());

        // If networking is not ready, this run does nothing and waits for the next period.
        if (NetworkingHelper.isInitialized())
        {
            sLogger.info("Downloading cards from background JobService");
            NetworkingHelper.downloadCards();
        }

        // The job is reported done right after downloadCards is called, without waiting for the
        // download itself.
        jobFinished(jobParameters, false /* wantsReschedule */);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
