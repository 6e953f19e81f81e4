/*
 * Checks the deck's nearby search in demo mode. An accelerometer is added to the shadow
 * SensorManager, and the device position is set through the system property named by
 * LocationStandIn.FIX, which forgetTheFix clears after each test. Once the demo deck has rendered,
 * a daily timestamp for the news subscription and a user location for the sales orders are written
 * through RepositoriesHelper. The location button then runs the search, and groupNames reads one
 * group name per deck row. Moving the fix and sending two accelerometer events makes a shake that
 * runs the search again.
 */
package com.sap.content2go.deck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.model.json.Timestamp;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import stubs.host.HostRunner;
import stubs.host.LocationStandIn;

/** A4 in demo mode: "Search nearby" finds today's cards and those near the device; a shake searches again. */
@RunWith(HostRunner.class)
public class NearbySearchTest {
    private static final String NEWS = "6FA7FF29-E6C1-4C43-9928-2041C38D0988";
    private static final String SALES_ORDERS = "3F1C2B6A-5D4E-4A8B-9C7D-1E2F3A4B5C6D";
    /**
     * Group names that the rows of the news and sales orders subscriptions show.
     */
    private static final String TODAY = "News from around the company, also shown in the news widget.";
    private static final String ORDERS = "Sales orders waiting for your approval.";

    @After
    public void forgetTheFix() {
        // Clearing the property keeps this position from reaching later tests in the same JVM.
        System.clearProperty(LocationStandIn.FIX);
    }

    @Test
    public void nearbySearchShowsTodaysAndNearbyCardsAndAShakeSearchesAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the device has an accelerometer and is in Walldorf
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The fix is given as "latitude,longitude" and must be set before the deck starts.
        System.setProperty(LocationStandIn.FIX, "49.2933,8.6419");
        AppDriver app = DeckJobsTest.renderedDemoDeck();

        // the news remind daily just before midnight; the sales orders are tied to a place 200 m away
        Calendar lateTonight = Calendar.getInstance();
        // 23:59 today keeps the daily reminder within today whatever the time of the run.
        lateTonight.set(Calendar.HOUR_OF_DAY, 23);
        lateTonight.set(Calendar.MINUTE, 59);
        RepositoriesHelper.getTimeModel(context).addOrUpdateUserDefinedTimestamp(NEWS,
                new Timestamp(lateTonight.getTimeInMillis(), Timestamp.DAILY), null, true);
        // The location lies 0.0018° of latitude north of the fix, about 200 m, within its 500 m
        // radius.
        RepositoriesHelper.getLocationModel(context).addOrUpdateUserLocation(context, SALES_ORDERS, null,
                "Walldorf", 49.2951, 8.6419, 500, true, () -> { });

        // "allow" grants the permission prompt that the location button raises.
        app.steps("tap:button_location;allow");
        RecyclerView deck = app.top().findViewById(R.id.recycler_view_cards);
        // one card a row: today's first, then the nearby ones
        assertEquals(List.of(TODAY, TODAY, TODAY, ORDERS, ORDERS), groupNames(app, deck));

        // away from Walldorf, a shake shows only today's cards
        System.setProperty(LocationStandIn.FIX, "52.5200,13.4050");
        // The first event, at rest with gravity only on z, sets a baseline. The second adds 30 on
        // x, a sudden change that must count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {30f, 0f, 9.8f}).build());
        app.settle();
        // The new fix is far beyond the 500 m radius, so the sales orders rows drop out and the
        // three news rows stay.
        assertEquals(List.of(TODAY, TODAY, TODAY), groupNames(app, deck));
    }

    private static List<String> groupNames(AppDriver app, RecyclerView deck) throws Exception {
        List<String> names = new ArrayList<>();
        for (int position = 0; position < deck.getAdapter().getItemCount(); position++) {
            // Each row is scrolled to and settled before reading, since
            // findViewHolderForAdapterPosition returns null for rows not laid out.
            deck.scrollToPosition(position);
            app.settle();
            TextView name = deck.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_group_name);
            names.add(name.getText().toString());
        }
        return names;
    }
}
