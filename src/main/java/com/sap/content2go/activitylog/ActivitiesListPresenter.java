package com.sap.content2go.activitylog;

import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;

import java.util.ArrayList;

/**The presenter of the activities list screen: loads the activities from the repository and filters them for the view*/
public class ActivitiesListPresenter implements ActivityLogRepository.Observer {

    /**The list can be filtered either by pending actions (shouldOnlyShowPending = true) or showing everything*/
    private boolean mShouldOnlyShowPending = false;

    private ActivityLogRepository mRepository;
    private ActivitiesListView mView;
    private ArrayList<ActivityLog> mActivities;

    /**Constructor for the specific activities list presenter.*/
    ActivitiesListPresenter(ActivitiesListView listView, ActivityLogRepository activityLogRepository) {
        mView = listView;
        mRepository = activityLogRepository;
        // Registered at construction, so repository changes arrive from the start until destroy().
        mRepository.addObserver(this);
    }

    /** Load activities from the repository, update the UI with the result */
    void start(){
            // Both the first load and every repository change go through here, and each result is
            // filtered with the current setting.
            mRepository.getAllActivities(activities -> {
            mActivities = activities;
            mView.showActivities(getVisibleActivities());
        });
    }

    /**unregister from repository updates/changes*/
    void destroy(){ mRepository.removeObserver(this); }

    /** called when user wants to change the list that is presented to him */
    void filterChanged(boolean shouldShowNotPending){
        // The argument is true for "all actions", so it is inverted here.
        mShouldOnlyShowPending = !shouldShowNotPending;
        mView.showActivities(getVisibleActivities());
    }

    /** Returns list of activities that user can see */
    private ArrayList<ActivityLog> getVisibleActivities() {
        // Before the first load an empty list is returned, and the view shows it as empty.
        if (mActivities == null) return new ArrayList<>(); //mActivities have not yet been loaded. See start()

        ArrayList<ActivityLog> visibleActivities = new ArrayList<>();
        // Pending logs of other types, such as a pending deletion, are hidden by the pending
        // filter.
        for (ActivityLog activity: mActivities) {
            /// show everything if there is no need to filter,
            /// otherwise only pending server actions are shown.
            if (!mShouldOnlyShowPending || ( (activity.isPending()) && activity.getActivityType().equals(ActivityLog.ActivityType.SERVER_ACTION)))
                visibleActivities.add(activity);
        }
        return visibleActivities;
    }


    /**Reload the list whenever the repository reports a change*/
    @Override
    public void onActivityUpdated(){
        start();
    }
}
