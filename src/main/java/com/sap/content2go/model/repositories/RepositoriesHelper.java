/*
 * Keeps one lazily created, process-wide instance of each location, time, log and related-cards
 * model and of each repository, and hands them out through static getters. Each getter builds its
 * object on the first call and returns that same object afterwards, so the Context passed on later
 * calls is not used. The activity log repository is built from the actions and subscriptions
 * repositories obtained through their own getters. It therefore shares those exact instances with
 * every other caller.
 */
package com.sap.content2go.model.repositories;

import android.content.Context;

import com.sap.content2go.location.LocationModel;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.RelatedCardsModel;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.actions.ActionsRepositoryImpl;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import com.sap.content2go.model.repositories.activities.ActivityLogRepositoryImpl;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepositoryImpl;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepositoryImpl;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepositoryImpl;
import com.sap.content2go.time.TimeModel;

public class RepositoriesHelper {
    /**
     * Each static field stays null until its getter first runs, and from then on holds the single
     * instance for the rest of the process.
     */
    private static LocationModel sLocationModel;
    private static TimeModel sTimeModel;
    private static RelatedCardsModel sRelatedCardsModel;
    private static LogModel sLogModel;
    private static SubscriptionsRepository sSubscriptionsRepository;
    private static ActionsRepository sActionsRepository;
    private static ActivityLogRepository sActivityLogRepository;
    private static PlaceholderCardRepository sPlaceholderCardRepository;
    private static GlobalParametersRepository sGlobalParametersRepository;

    /**
     * The first caller's Context is the one the model keeps; contexts passed on later calls are
     * ignored.
     */
    public static LocationModel getLocationModel(Context context) {
        if (sLocationModel == null) {
            sLocationModel = new LocationModel(context);
        }
        return sLocationModel;
    }

    public static TimeModel getTimeModel(Context context) {
        if (sTimeModel == null) {
            sTimeModel = new TimeModel(context);
        }
        return sTimeModel;
    }

    /**
     * Unlike the other getters this one takes no Context, because the model is built with a
     * no-argument constructor.
     */
    public static RelatedCardsModel getRelatedCardsModel() {
        if (sRelatedCardsModel == null) {
            sRelatedCardsModel = new RelatedCardsModel();
        }
        return sRelatedCardsModel;
    }

    public static LogModel getLogModel(Context context) {
        if (sLogModel == null) {
            sLogModel = new LogModel(context);
        }
        return sLogModel;
    }

    public static SubscriptionsRepository getSubscriptionsRepository(Context context) {
        if (sSubscriptionsRepository == null) {
            sSubscriptionsRepository = new SubscriptionsRepositoryImpl(context);
        }
        return sSubscriptionsRepository;
    }

    public static ActionsRepository getActionsRepository(Context context) {
        if (sActionsRepository == null) {
            sActionsRepository = new ActionsRepositoryImpl(context);
        }
        return sActionsRepository;
    }

    /**
     * Building this repository may create the actions and subscriptions repositories as a side
     * effect. If they already exist, the existing instances are passed in, so the log repository
     * works with the same objects every other caller receives.
     */
    public static ActivityLogRepository getActivityLogRepository(Context context) {
        if (sActivityLogRepository == null) {
            sActivityLogRepository = new ActivityLogRepositoryImpl(context, getActionsRepository(context),
                    getSubscriptionsRepository(context));
        }
        return sActivityLogRepository;
    }

    public static PlaceholderCardRepository getPlaceHolderCardRepository(Context context) {
        if (sPlaceholderCardRepository == null) {
            sPlaceholderCardRepository = new PlaceholderCardRepositoryImpl(context);
        }
        return sPlaceholderCardRepository;
    }

    public static GlobalParametersRepository getGlobalParametersRepository(Context context) {
        if (sGlobalParametersRepository == null) {
            sGlobalParametersRepository = new GlobalParametersRepositoryImpl(context);
        }
        return sGlobalParametersRepository;
    }
}
