package com.sap.content2go.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.onboarding.OnboardingActivity;

/**
 * Implementation of App Widget functionality.
 */
public class ThumbnailsWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Same three states as the news widget: sign-in, the thumbnail stack, or the disabled
        // view. Each id is updated on its own.
        for (int id : appWidgetIds) {
            RemoteViews remoteViews;
            // Onboarding is checked first, so demo mode does not skip sign-in.
            if (!ModelHelper.isOnboarded()) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.sign_in_widget);

                // On Click launch the App Activity (OnboardingActivity in this case)
                final Intent appIntent = new Intent(context, OnboardingActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request
                // code 0 with the same target returns one shared PendingIntent.
                final PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.cards_widget_sign_in_text,
                        appPendingIntent);
            } else if (ModelHelper.isInDemoMode() || SharedPrefsUtils.areFeatureVectorPoliciesEnabled()) {
                // Onboarded plus (demo mode or feature-vector on)
                // Splitting the layout into two: One for the loading view(stack-view), and one for the empty-view.
                // If there are items in stack-view, then flip to stack-view
                // If there is no item, then flip to empty-view (no-cards-empty-view).

                final Intent intent = new Intent(context, ThumbnailsWidgetService.class);
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.thumbnails_widget);
                // Stack items come from ThumbnailsWidgetService. The empty view shows while the
                // factory count is 0.
                remoteViews.setRemoteAdapter(R.id.cards_thumbnails_stack_view, intent);
                remoteViews.setEmptyView(R.id.cards_thumbnails_stack_view, R.id.no_card_thumbnails_empty_view);

                final Intent appIntent = new Intent(context, DeckActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Template to handle the click listener for each item
                final PendingIntent appPendingIntentTemplate = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Each stack item's fill-in intent (its card id) is combined with this template
                // when the item is clicked.
                remoteViews.setPendingIntentTemplate(R.id.cards_thumbnails_stack_view, appPendingIntentTemplate);
                // Set the click intent for the empty thumbnails view
                remoteViews.setOnClickPendingIntent(R.id.no_card_thumbnails_empty_view, appPendingIntentTemplate);

                // Triggers onDataSetChanged in the factory. Without it, the stack keeps its old
                // thumbnails.
                appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.cards_thumbnails_stack_view);
            } else {
                // Delete all thumbnail images since we are not in demo mode nor have enabled the feature-vector policies
                AppExecutors.doOnDiskThread(FileSystemUtils::deleteAllWidgetThumbnails);
                // Thumbnail deletion runs on the disk thread, so this layout can appear before the
                // files are gone.
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_disabled);

                final Intent appIntent = new Intent(context, DeckActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_disabled_layout, appPendingIntent);
            }
            // Every branch assigns remoteViews before this call.
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
