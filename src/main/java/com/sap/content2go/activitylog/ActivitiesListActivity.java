/*
 * Builds the screen that lists activity logs, with a spinner in the toolbar that switches between
 * all actions and pending ones only. onCreate creates the presenter with the activity log
 * repository, then wires the RecyclerView and its adapter. Each onResume asks the presenter to
 * reload, and onDestroy detaches it. Whatever list the presenter produces comes back through
 * showActivities, which hides the progress circle and hands the list to the adapter.
 */
package com.sap.content2go.activitylog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.common.Utility;
import com.sap.content2go.R;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;

import java.util.List;

public class ActivitiesListActivity extends ActivitiesListView {

    private ProgressBar mActivityCircle;
    private RecyclerView mRecyclerView;

    /**Presenter which loads and filters the activities shown by this screen*/
    private ActivitiesListPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);

        ActivityLogRepository repository = RepositoriesHelper.getActivityLogRepository(this); //presenter should receive a repository
        // The presenter registers itself as a repository observer in its constructor, so the
        // matching destroy() call in onDestroy must stay.
        mPresenter = new ActivitiesListPresenter(this, repository);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // In night mode the toolbar background is replaced by a surface colour derived from
            // the toolbar elevation dimension.
            if (Utility.isNightMode(getBaseContext())) {
                float elevation = getResources().getDimension(R.dimen.toolbar_elevation);
                actionBar.setBackgroundDrawable(new ColorDrawable(Utility.getTrueSurfaceColor(this, elevation)));
            }
        }

        mActivityCircle = findViewById(R.id.progress_list_items);
        mRecyclerView = findViewById(R.id.recycler_view_list_items);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        ActivitiesAdapter adapter = new ActivitiesAdapter(this); // adapter will be called to update while the presenter fills/filters the list
        mRecyclerView.setAdapter(adapter); // it starts with an empty list until showActivities() updates it

      /** filter options presented in the header via a spinner :*/
        String[] spinnerItems = {getString(R.string.filter_all_actions), getString(R.string.filter_pending_actions)};

        Spinner spinner = findViewById(R.id.spinner_filter);
        spinner.setAdapter(new SpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 passes true, so every activity is shown. Position 1 passes false, and
                // the presenter then keeps only pending server actions.
                mPresenter.filterChanged(position==0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } }); // there is no option for "no item selected"
        findViewById(R.id.image_back).setOnClickListener(view->finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning to the screen always reloads the
        // list from the repository.
        mPresenter.start(); // Load the list of current activities
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.destroy(); // unregister from repository updates/changes
    }

    /** An implementation of the ActivitiesListView's abstract method*/
    @Override
    void showActivities(final List<ActivityLog> activities) {
        // A null list is ignored, so the previous items and the progress circle stay as they were.
        if (activities == null) return;

        // Posting to the UI thread keeps view changes on the main thread whichever thread the
        // presenter calls from.
        runOnUiThread(()->{
            mActivityCircle.setVisibility(View.GONE);
            // The cast holds because onCreate installed an ActivitiesAdapter on this RecyclerView.
            ActivitiesAdapter activityAdapter = (ActivitiesAdapter) mRecyclerView.getAdapter();
            activityAdapter.updateList(activities); // the adapter refreshes its items with the new list
        });
    }

    /**
     * Restyles the spinner's selected-item view. getDropDownView is not overridden, so the open
     * drop-down rows keep the base ArrayAdapter look.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        SpinnerAdapter (Context context, int textViewResource, String[] items) {
            super(context, textViewResource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast relies on the simple_spinner_dropdown_item layout having a CheckedTextView
            // as its root.
            CheckedTextView item = (CheckedTextView) super.getView(position, convertView, parent);
            item.setTextSize(20F);
            item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            item.setPadding(0, 0, 0, 0);
            return item;
        }
    }
}
