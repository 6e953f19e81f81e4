/*
 * Screen that lists subscriptions, with a spinner to show all of them or only the subscribed ones.
 * onCreate builds the presenter over the subscriptions repository and sets up the toolbar, an
 * empty SubscriptionsAdapter and the spinner. onResume starts the presenter, which loads data and
 * calls back into showSubscriptions. Filter changes go to the presenter, which sends the
 * refiltered list back along the same path into the adapter's updateList.
 */
package com.sap.content2go.subscriptionslist;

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
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.List;

public class SubscriptionsListActivity extends SubscriptionsListView {

    private ProgressBar mActivityCircle;
    private RecyclerView mRecyclerView;

    private SubscriptionsListPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);

        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);
        // The presenter must exist before the spinner listener below is attached, since that
        // listener calls it.
        mPresenter = new SubscriptionsListPresenter(this, subscriptionsRepository);

        Toolbar toolbarTop = findViewById(R.id.toolbar);

        setSupportActionBar(toolbarTop);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // In night mode the toolbar gets a surface color adjusted for its elevation instead of
            // the theme's default background.
            if (Utility.isNightMode(getBaseContext())) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Utility.getTrueSurfaceColor(this, getResources().getDimension(R.dimen.toolbar_elevation))));
            }
        }

        mActivityCircle = findViewById(R.id.progress_list_items);
        mRecyclerView = findViewById(R.id.recycler_view_list_items);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty adapter; rows only appear once showSubscriptions passes in a list.
        mRecyclerView.setAdapter(new SubscriptionsAdapter(this));

        // Spinner position 0 is "all" and position 1 is "subscribed"; onItemSelected turns
        // position 0 into showing everything and any other position into subscribed only.
        String[] filters = { getString(R.string.filter_all), getString(R.string.filter_subscribed) };
        Spinner filterSpinner = findViewById(R.id.spinner_filter);

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, filters);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mPresenter.filterChanged(position == 0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        findViewById(R.id.image_back).setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the detail screen reloads and refreshes the
        // list.
        mPresenter.start();
    }

    void showSubscriptions(final List<Subscription> subscriptions) {
        // A null list is ignored and leaves the progress indicator showing; an empty list still
        // hides it and clears the rows.
        if (subscriptions == null) return;

        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise, so views and the adapter are touched only there.
        runOnUiThread(() -> {
            mActivityCircle.setVisibility(View.GONE);

            SubscriptionsAdapter adapter = (SubscriptionsAdapter)mRecyclerView.getAdapter();
            adapter.updateList(subscriptions);
        });
    }

    public class SpinnerAdapter extends ArrayAdapter<String> {

        SpinnerAdapter(Context context, int layout, String[] entries) {
            super(context, layout, entries);
        }

        /**
         * Styles only the closed spinner's view, with 20sp medium sans-serif text and no padding;
         * dropdown rows keep the default look. The cast holds because the dropdown layout passed
         * in is a CheckedTextView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView checkedTextView = (CheckedTextView)super.getView(position, convertView, parent);
            checkedTextView.setTextSize(20);
            checkedTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            checkedTextView.setPadding(0, 0, 0, 0);
            return checkedTextView;
        }
    }
}
