/*
 * Stores name/value parameters in the database and keeps an in-memory list so that repeated reads
 * can answer without a query. Inserts are written on the disk thread, while the list is updated at
 * once on the caller's thread. Reads answer from the list when they can; otherwise they query on
 * the disk thread, add the result to the list, and call back from there.
 */
package com.sap.content2go.model.repositories.globalparameters;

import android.content.Context;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.daos.GlobalParameterDao;
import com.sap.content2go.model.entities.GlobalParameter;

import java.util.ArrayList;
import java.util.HashSet;

public class GlobalParametersRepositoryImpl implements GlobalParametersRepository {

    private GlobalParameterDao mDao;
    private ArrayList<GlobalParameter> mCachedGlobalParameters;
    // Whether the cache holds the whole table rather than single parameters
    private boolean mAllGlobalParametersLoaded;

    public GlobalParametersRepositoryImpl(Context context) {
        AppDatabase db = AppDatabase.getDatabase(context);
        mDao =  db.globalParameterModel();
    }

    @Override
    public void insertGlobalParameter(String name, String value) {
        final GlobalParameter globalParameter = new GlobalParameter(name, value);
        AppExecutors.doOnDiskThread(() -> mDao.insertGlobalParameter(globalParameter));
        // Update cache
        if (mCachedGlobalParameters == null) {
            mCachedGlobalParameters = new ArrayList<>();
        }
        // A name inserted again replaces its cached entry, as the database replaces its row.
        mCachedGlobalParameters.removeIf(cached -> cached.getName().equals(name));
        mCachedGlobalParameters.add(globalParameter);
    }

    @Override
    public void getGlobalParameter(String name, GetGlobalParametersCallback callback) {
        if (mCachedGlobalParameters != null) {
            if (mCachedGlobalParameters.isEmpty()) {
                // A list that exists but is empty answers null without a query. This happens, for
                // example, after getAllGlobalParameters loaded an empty table.
                callback.onComplete(null);
                return;
            }
            for (GlobalParameter globalParameter : mCachedGlobalParameters) {
                if (globalParameter.getName().equals(name)) {
                    callback.onComplete(globalParameter);
                    return;
                }
            }
        }

        // On a cache miss the callback runs on the disk thread. A name that is found is appended
        // to the list. A missing name answers null and is not cached, so later lookups for it
        // query again.
        AppExecutors.doOnDiskThread(() -> {
            GlobalParameter globalParameter = mDao.getGlobalParam(name);
            if (globalParameter != null) {
                if (mCachedGlobalParameters == null) {
                    mCachedGlobalParameters = new ArrayList<>();
                }
                mCachedGlobalParameters.add(globalParameter);
            }
            callback.onComplete(globalParameter);
        });
    }

    @Override
    public void getAllGlobalParameters(GetAllGlobalParametersCallback callback) {
        // After the first full load, callers receive the cache list itself. Later inserts change
        // that same list, because insertGlobalParameter keeps updating it.
        if (mAllGlobalParametersLoaded) {
            callback.onComplete(mCachedGlobalParameters);
            return;
        }

        AppExecutors.doOnDiskThread(() -> {
            // The HashSet drops entries that GlobalParameter.equals treats as equal, and it leaves
            // the list order unspecified. Clearing first discards entries cached by single
            // lookups, so the list mirrors the table.
            HashSet<GlobalParameter> allParams = new HashSet<>(mDao.getAllGlobalParameters());
            if (mCachedGlobalParameters == null) {
                mCachedGlobalParameters = new ArrayList<>();
            }
            mCachedGlobalParameters.clear();
            mCachedGlobalParameters.addAll(allParams);
            mAllGlobalParametersLoaded = true;
            callback.onComplete(mCachedGlobalParameters);
        });
    }
}
