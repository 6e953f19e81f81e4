package com.sap.content2go.activitylog;

import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.model.entities.ActivityLog;

import java.util.List;

/**ActivitiesListPresenter refers to this class for updating the screen*/

abstract class ActivitiesListView extends MultilingualActivity {
    /**
     * Called with a freshly built, filtered list each time the data or the filter changes.
     */
    abstract void showActivities(List<ActivityLog> activities);
}
