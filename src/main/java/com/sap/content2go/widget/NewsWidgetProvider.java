/*
 * Builds the news widget for each widget id on every update, choosing one of three layouts from
 * app state. If the user is not onboarded, a sign-in prompt opens OnboardingActivity. If they are
 * onboarded and demo mode or the feature-vector policies are on, a list is shown whose rows come
 * from NewsWidgetService. Otherwise stored news is deleted and a disabled layout is shown. Every
 * tap target opens an activity through a PendingIntent, and the list path asks its collection to
 * reload after wiring the adapter.
 */
package com.sap.content2go.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sap.content2go.R;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.onboarding.OnboardingActivity;

public class NewsWidgetProvider extends AppWidgetProvider {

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
        for (int id : appWidgetIds) {
            RemoteViews remoteViews;
            // The onboarding check comes first, so a user who is not onboarded gets the sign-in
            // layout even when demo mode or the feature-vector policies are on.
            if (!ModelHelper.isOnboarded()) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.sign_in_widget);

                // On Click launch the App Activity (OnboardingActivity in this case)
                final Intent appIntent = new Intent(context, OnboardingActivity.class);
                // With SINGLE_TOP, an OnboardingActivity already at the top of its task receives
                // the intent in onNewIntent instead of a second instance being created.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent appPendingIntent =
                        PendingIntent.getActivity(context, 0, appIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.cards_widget_sign_in_text, appPendingIntent);
            } else if (ModelHelper.isInDemoMode() || SharedPrefsUtils.areFeatureVectorPoliciesEnabled()) {
                // Splitting the layout into two: One for the loading view(list-view), and one for the empty-view.

                final Intent intent = new Intent(context, NewsWidgetService.class);
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.news_widget);
                remoteViews.setRemoteAdapter(R.id.news_list_view, intent);
                // When the factory reports a count of zero, for example after getLatestNews
                // returned null, the list is hidden and no_news_view is shown in its place.
                remoteViews.setEmptyView(R.id.news_list_view, R.id.no_news_view);

                // Set up the pending intent template for the news items list.
                final Intent appIntent = new Intent(context, DeckActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The template is mutable because each row's fill-in intent from NewsWidgetService
                // adds EXTRA_CARD_ID to it, and fill-in extras can only be merged into a mutable
                // PendingIntent.
                final PendingIntent appPendingIntent =
                        PendingIntent.getActivity(context, 0, appIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                remoteViews.setPendingIntentTemplate(R.id.news_list_view, appPendingIntent);
                // Set the click intent for the empty news view
                remoteViews.setOnClickPendingIntent(R.id.no_news_view, appPendingIntent);

                // Makes the framework call onDataSetChanged on this widget's news factory, which
                // fetches the latest news again.
                appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.news_list_view);
            } else {
                // Delete all news since we are not in demo mode nor have enabled the feature-vector policies
                ModelHelper.deleteAllNews();
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_disabled);

                final Intent appIntent = new Intent(context, DeckActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent appPendingIntent =
                        PendingIntent.getActivity(context, 0, appIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.widget_disabled_layout, appPendingIntent);
            }
            // Pushes whichever of the three layouts was built to this widget id, replacing its
            // previous views.
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
