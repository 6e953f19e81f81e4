package com.sap.content2go.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.content2go.model.repositories.RepositoriesHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches network status changes broadcasts and uses them on the fly to perform
 * pending activities.
 */
public class PendingActivitiesReceiver extends BroadcastReceiver {
    private static final Logger sLogger = LoggerFactory.getLogger(PendingActivitiesReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Receives connectivity broadcasts only while AppLifecycleListener keeps it registered,
        // that is, while the app is in the foreground.
        boolean connectivityStatus = connectedToInternet(context);

        sLogger.info("Network connectivity changed in foreground. Now {}", (connectivityStatus ? "CONNECTED" : "DISCONNECTED"));

        // Pending activities need the network
        if (connectivityStatus) {
            // Pending activities are attempted only once a connection is reported.
            RepositoriesHelper.getActivityLogRepository(context).doAllPendingActivities(null);
        }
    }

    /**
     * @param context Activity or Service context
     * @return true if the active network is reported to be connected
     */
    public static boolean connectedToInternet(Context context) {
        Object connMgrObject = context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connectivity = false;
        // The instanceof check also yields false when the service is null.
        if (connMgrObject instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager) connMgrObject;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network gives a null NetworkInfo, which counts as not connected.
            connectivity = networkInfo != null && networkInfo.isConnected();
        }
        return connectivity;
    }
}
