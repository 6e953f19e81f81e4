package com.sap.content2go.app;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler;
import com.sap.content2go.firebase.CardsFirebaseMessagingService;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.repositories.RepositoriesHelper;

import java.util.TimeZone;

/**
 * Initialize necessary objects and global states
 */
public class CardsApplication extends Application {

    /**
     * Set in onCreate. It is null before the application has been created.
     */
    private static CardsApplication sCardsApplicationInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        sCardsApplicationInstance = this;

        init();
    }

    private void init() {
        RepositoriesHelper.getLogModel(this);

        ModelHelper.init(this);

        // These callbacks let AppLifecycleCallbackHandler report the current activity, which
        // AppLifecycleListener.onStart needs to launch unlock screens.
        registerActivityLifecycleCallbacks(AppLifecycleCallbackHandler.getInstance());
        // Given the application context because the listener lives as long as the process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(getApplicationContext()));

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static CardsApplication getApplicationInstance() {
        return sCardsApplicationInstance;
    }

    public void resetApp() {
        // Cleanup runs whether unregistering succeeds or fails.
        NetworkingHelper.unregister(new NetworkingHelper.Callback() {
            @Override
            public void onSuccess(String result) {
                performAppCleanup();
            }

            @Override
            public void onFailureOrBadResponse(boolean networkFailure) {
                // regardless of success or failure on the server, user will expect to see what they chose happen on the device.
                performAppCleanup();
            }
        });
    }

    public boolean isInChineseTimeZone() {
        // Only this exact zone ID matches. Other zones with the same offset return false.
        return TimeZone.getDefault().getID().equals("Asia/Shanghai");
    }

    /**
     * Executors and the networking client are stopped before user data is cleared, and the app
     * restarts only after clearUserData finishes.
     */
    private void performAppCleanup() {
        // Stop networking and background executors
        AppExecutors.stopBackgroundThreads();

        // End Firebase activity
        CardsFirebaseMessagingService.reset();

        // Remove service cookies
        CookieManager.getInstance().removeAllCookies(null);

        // Remove OAuth tokens to ensure they are not re-used.
        FileSystemUtils.deleteAllOauthTokenFiles();

        ModelHelper.clearUserData(this, this::restartApp);
    }

    private void restartApp() {
        // The launcher activity is started in a new, cleared task. exit(0) then ends this process,
        // so the restarted app begins with fresh static state.
        Intent restartIntent = Intent.makeRestartActivityTask(this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()).getComponent());
        this.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
        // Not expected to be reached after exit()
        this.init();
    }

}
