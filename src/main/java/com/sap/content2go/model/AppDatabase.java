package com.sap.content2go.model;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sap.content2go.model.daos.ActivityLogDao;
import com.sap.content2go.model.daos.CardDao;
import com.sap.content2go.model.daos.GlobalParameterDao;
import com.sap.content2go.model.daos.GroupDao;
import com.sap.content2go.model.daos.LogSettingsDao;
import com.sap.content2go.model.daos.NewsDao;
import com.sap.content2go.model.daos.PasscodeSettingsDao;
import com.sap.content2go.model.daos.PerformedActionDao;
import com.sap.content2go.model.daos.PlaceholderCardDao;
import com.sap.content2go.model.daos.RenderingQueueDao;
import com.sap.content2go.model.daos.SubscriptionDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's database. One instance serves the whole process; the repositories keep the DAOs they
 * take from it, so reset empties the tables of that same instance instead of replacing it.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static final Logger sLogger = LoggerFactory.getLogger(AppDatabase.class);

    private static final String DATABASE_NAME = "content2go.db";

    private static volatile AppDatabase sInstance;

    public abstract CardDao cardModel();

    public abstract GroupDao groupModel();

    public abstract PasscodeSettingsDao passcodeSettingsModel();

    public abstract SubscriptionDao subscriptionModel();

    public abstract RenderingQueueDao renderingQueueModel();

    public abstract NewsDao newsModel();

    public abstract PerformedActionDao performedActionModel();

    public abstract PlaceholderCardDao placeholderCardModel();

    public abstract ActivityLogDao activityLogModel();

    public abstract GlobalParameterDao globalParameterModel();

    public abstract LogSettingsDao logSettingsModel();

    /**
     * Main-thread queries are allowed, because some model calls (the rendering queue, thumbnail
     * flags, clearing user data) run on the caller's thread.
     */
    public static AppDatabase getDatabase(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return sInstance;
    }

    /**
     * Deletes every row of every table. The instance and its DAOs stay usable afterwards.
     */
    public void reset(Context context) {
        sLogger.debug("Clearing all tables of the database");
        clearAllTables();
    }
}
