/*
 * Tests the two home screen widgets by acting as the home screen. The shadow AppWidgetManager
 * creates each widget from its provider with the sign-in layout, and texts reads the shown strings
 * before and after demo onboarding. items creates the widget's RemoteViewsService and calls its
 * binder's factory methods by reflection on a worker thread while the main looper keeps running,
 * then applies each returned RemoteViews into a View. tap puts those views into the widget's list
 * through a plain adapter, lays it out and clicks one item, which must open the card.
 * ViewedThumbnailsTest also uses items.
 */
package com.sap.content2go.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.exposedcard.ExposedCardActivity;
import com.sap.content2go.widget.NewsWidgetProvider;
import com.sap.content2go.widget.NewsWidgetService;
import com.sap.content2go.widget.ThumbnailsWidgetProvider;
import com.sap.content2go.widget.ThumbnailsWidgetService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.host.HostRunner;

/** B4: the news and recently viewed widgets, signed out before onboarding and with their items after. */
@RunWith(HostRunner.class)
public class WidgetsTest {

    @Test
    public void theWidgetsShowSignInThenNewsAndViewedCardsThatOpenTheCard() throws Exception {
        // The app is started without onboarding, so both widgets still show the signed-out state.
        AppDriver app = AppDriver.start();
        Application context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // the user places both widgets on the home screen
        int news = shadowOf(manager).createWidget(NewsWidgetProvider.class, com.sap.content2go.R.layout.sign_in_widget);
        int thumbnails = shadowOf(manager).createWidget(ThumbnailsWidgetProvider.class,
                com.sap.content2go.R.layout.sign_in_widget);
        // List.toString puts brackets around the joined texts, so each widget must show exactly
        // this one text.
        assertEquals("[Sign in to Content2Go to see your cards]", texts(shadowOf(manager).getViewFor(news)).toString());
        assertEquals("[Sign in to Content2Go to see your cards]", texts(shadowOf(manager).getViewFor(thumbnails)).toString());

        app.steps("tap:Continue;tap:Agree;tap:Try the demo");
        // Waits for the demo's sales orders group, the same id RemindersTest uses, as a sign that
        // the demo data has loaded.
        RemindersTest.waitForGroup(app, "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D");
        app.step("background");
        List<View> newsItems = items(NewsWidgetService.class);
        // Three news items are expected. The first item's texts come in view-tree order: title,
        // then body.
        assertEquals(3, newsItems.size());
        assertEquals("[Quarterly results, Revenue grew by 8% this quarter.]", texts(newsItems.get(0)).toString());
        // Clicks the first news item in the widget's news list.
        tap(shadowOf(manager).getViewFor(news), com.sap.content2go.R.id.news_list_view, newsItems, 0);
        app.settle();
        assertEquals(ExposedCardActivity.class, app.top().getClass());
        assertNotNull("the news item's card", app.top().getIntent().getStringExtra("EXTRA_CARD_ID"));

        // the card just viewed has a thumbnail on the recently viewed widget
        app.steps("back;background");
        // The card opened from the news widget must now give the recently viewed widget at least
        // one item.
        assertTrue(items(ThumbnailsWidgetService.class).size() > 0);
    }

    /** Plays the home screen: the user taps an item of the widget's list. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void tap(View widget, int listId, List<View> items, int position) {
        // A raw AdapterView is used so that any list type in the widget layout fits.
        AdapterView list = widget.findViewById(listId);
        // The test fills the list itself with the views already inflated, taking the place of the
        // home screen's adapter.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return items.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The id is the position, matching the id passed to performItemClick.
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                return items.get(i);
            }
        });
        // Measuring and laying out at 1080 by 1200 px makes the list create its child views;
        // before layout, getChildAt returns null.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 1080, 1200);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position.
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        // Runs the list's item click handling for that view, position and id.
        list.performItemClick(item, position, position);
    }

    /** Plays the home screen: the items that the widget's RemoteViewsService gives, as views. */
    static List<View> items(Class<? extends RemoteViewsService> serviceClass) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        RemoteViewsService service = Robolectric.buildService(serviceClass).create().get();
        // the binder that the home screen gets when it binds the service
        Object factory = service.onBind(new Intent(context, serviceClass));
        // onDataSetChanged runs first so the factory has loaded its data before getCount.
        onWorker(() -> call(factory, "onDataSetChanged"));
        List<View> views = new ArrayList<>();
        int count = (Integer) call(factory, "getCount");
        for (int i = 0; i < count; i++) {
            int position = i;
            // position is copied to a local so the lambda can capture a value that does not
            // change.
            RemoteViews item = (RemoteViews) onWorker(() -> call(factory, "getViewAt", position));
            // apply inflates the item with no parent.
            views.add(item.apply(context, null));
        }
        return views;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first public method with the right name and argument count; if none matches,
        // NoSuchMethodException is thrown.
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The factory runs on the host's binder thread while the app's main thread goes on. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "binder").start();
        // Runs at most 600 rounds. Each round advances the main looper's clock by 50 ms and sleeps
        // 20 ms, about 12 s in all, so main thread work the factory waits on can finish.
        for (int i = 0; i < 600 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // get rethrows a failure of the call as ExecutionException, and blocks if the task is
        // still running after the rounds.
        return task.get();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view's own text is added before its children's, giving depth-first order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
