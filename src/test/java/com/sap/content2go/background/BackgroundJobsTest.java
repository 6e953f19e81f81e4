/*
 * Drives the demo app into the background through AppDriver and checks what the Android job
 * scheduler then holds, running scheduled jobs by id with AppDriver.runJob. One test follows the
 * chain from the initiator job to the periodic deck download and its completion broadcast, then
 * checks that returning to the foreground cancels both jobs. The other plants an unsent action
 * while offline and checks that the pending-activities job completes it once the network is back.
 * Repository reads answer through callbacks, so allActivities settles the app before it returns
 * the filled list.
 */
package com.sap.content2go.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sap.content2go.AppDriver;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import com.sap.content2go.services.BackgroundJobInitiator;
import com.sap.content2go.services.DownloadZipJobService;
import com.sap.content2go.services.PendingActivitiesService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.host.HostRunner;

/** B1: background card downloads and pending activities, started by the job scheduler and connectivity. */
@RunWith(HostRunner.class)
public class BackgroundJobsTest {

    @Test
    public void goingToTheBackgroundSchedulesThePeriodicDownloadOfTheDeck() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo;background");
        Application context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo initiator = scheduler.getPendingJob(1);
        assertEquals(BackgroundJobInitiator.class.getName(), initiator.getService().getClassName());
        // 15 * 60 * 1000 is fifteen minutes in milliseconds, the least delay before the initiator
        // may run.
        assertEquals(15 * 60 * 1000, initiator.getMinLatencyMillis());
        // With the default connected network, job 0 is absent here; the second test shows it being
        // scheduled only when offline.
        assertNull("online: no pending-activities job", scheduler.getPendingJob(0));

        // Running the initiator is what schedules job 2, so getPendingJob(2) is only expected to
        // be non-null after this call.
        app.runJob(1);
        JobInfo download = scheduler.getPendingJob(2);
        assertEquals(DownloadZipJobService.class.getName(), download.getService().getClassName());
        assertTrue(download.isPeriodic());

        List<Intent> done = new ArrayList<>();
        // The receiver must be registered before runJob(2), or the completion broadcast would find
        // no listener and done would stay empty.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("ACTION_ZIP_DOWNLOAD_COMPLETE"));
        app.runJob(2);
        // Exactly one completion is expected, and it must name the all-cards download type.
        assertEquals(1, done.size());
        assertEquals("EXTRA_ZIP_DOWNLOAD_ALL_CARDS", done.get(0).getStringExtra("EXTRA_ZIP_DOWNLOAD_TYPE"));

        // Coming back to the foreground must remove both jobs, so the scheduler returns null for
        // ids 1 and 2.
        app.step("foreground");
        assertNull(scheduler.getPendingJob(1));
        assertNull(scheduler.getPendingJob(2));
    }

    @Test
    public void anActionLeftPendingOfflineIsDoneWhenTheNetworkReturns() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        Application context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first card of the demo deck, so the demo must have loaded at least one card by
        // now.
        String cardId = ModelHelper.getAllCards().get(0).getCardId();
        // an action the app recorded while it could not send it
        RepositoriesHelper.getActionsRepository(context).insertPerformedAction(
                new PerformedAction(cardId, "APPROVE", false, PerformedAction.BehaviorAfterAction.INACTIVE));
        ActivityLogRepository activities = RepositoriesHelper.getActivityLogRepository(context);
        // This log entry is what the pending job has to update; the assertions at the end read it
        // back.
        activities.insertActivity(cardId, ActivityLog.ActivityType.SERVER_ACTION, true, false, "Approve");
        // Going offline before the background step is what makes the app schedule job 0 instead of
        // sending at once.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        app.step("background");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pending = scheduler.getPendingJob(0);
        assertEquals(PendingActivitiesService.class.getName(), pending.getService().getClassName());
        // The job only asks for some network, so the scheduler could start it as soon as any
        // connection returns.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending.getNetworkType());

        // Reconnect before running the job, matching the moment the scheduler would start it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JobService service = app.runJob(0);
        // The service itself has to call jobFinished for this flag to be set.
        assertTrue(shadowOf(service).getIsJobFinished());
        // Relies on the planted entry being the first one returned.
        ActivityLog log = allActivities(app, activities).get(0);
        assertFalse(log.isPending());
        assertTrue(log.isActivitySuccessful());
    }

    private static List<ActivityLog> allActivities(AppDriver app, ActivityLogRepository activities) throws Exception {
        List<ActivityLog> all = new ArrayList<>();
        // The repository hands the rows to the callback later; settle lets that finish, and
        // without it the list could still be empty when returned.
        activities.getAllActivities(all::addAll);
        app.settle();
        return all;
    }
}
