/*
 * Tests that pass camera-sized bitmaps to `MlKitTextDetectionView.onPreviewAvailable` together
 * with a `FioriCamera.Locker` whose callback counts releases. After each frame the main looper is
 * idled, so work posted to the main thread runs before the checks. One test checks that every
 * frame is released, with or without a topology observer. The other draws known text into a frame
 * and checks that its words reach the observer in order, with boxes in the frame's pixel
 * coordinates.
 */
package com.sap.cloud.mobile.fiori.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Size;

import com.sap.cloud.mobile.fiori.ocr.FioriOcrObservation;
import com.sap.cloud.mobile.fiori.ocr.MlKitTextDetectionView;
import com.sap.cloud.mobile.fiori.ocr.TextBlockTopology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class TextDetectionFrameTest {

    @Test
    public void eachFrameIsReleasedWhetherOrNotAnObserverListens() {
        // A started activity hosts the view, so it is attached to a window when frames arrive.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MlKitTextDetectionView view = new MlKitTextDetectionView(activity);
        activity.setContentView(view);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        int[] released = new int[1];
        // A one-element array lets the lambda change a count that the test reads afterwards.
        FioriCamera.Locker locker = new FioriCamera.Locker(() -> released[0]++);

        view.onPreviewAvailable(frame, new Size(64, 48), locker);
        shadowOf(Looper.getMainLooper()).idle();
        // The frame must be released even though no observer is set yet.
        assertEquals(1, released[0]);

        TextBlockTopology[] seen = new TextBlockTopology[1];
        // Once an observer is set, a blank frame still produces a non-null topology, and the frame
        // is released again.
        view.setTopologyDetectionObserver(topology -> seen[0] = topology);
        view.onPreviewAvailable(frame, new Size(64, 48), locker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, released[0]);
        assertNotNull(seen[0]);
    }

    @Test
    public void theWordsOfAFrameReachTheObserverWithTheirPlaces() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MlKitTextDetectionView view = new MlKitTextDetectionView(activity);
        activity.setContentView(view);
        Bitmap frame = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // The default `Paint` colour is black, so the frame holds black text on white. The text is
        // 48 pixels high, drawn from x 10 on a baseline at y 64.
        frame.eraseColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setTextSize(48);
        new Canvas(frame).drawText("Invoice 4711", 10, 64, ink);
        TextBlockTopology[] seen = new TextBlockTopology[1];
        view.setTopologyDetectionObserver(topology -> seen[0] = topology);

        view.onPreviewAvailable(frame, new Size(400, 100), new FioriCamera.Locker(() -> { }));
        shadowOf(Looper.getMainLooper()).idle();

        // Both words are expected in a single row of the topology.
        assertEquals(1, seen[0].getRows().size());
        List<FioriOcrObservation.Element> words = seen[0].getRows().get(0).getElements();
        assertEquals(2, words.size());
        assertEquals("Invoice", words.get(0).getText());
        assertEquals("4711", words.get(1).getText());
        // The words are ordered left to right, and the first box ends before the second begins.
        assertTrue(words.get(0).getTopRight().x < words.get(1).getTopLeft().x);
        // the word's box holds the baseline it was drawn on, in the frame's pixels
        assertTrue(words.get(0).getTopLeft().x >= 10 && words.get(0).getTopLeft().y < 64);
        // The bottom edge falls between just above the baseline and the frame's bottom edge at
        // 100.
        assertTrue(words.get(0).getBottomLeft().y >= 60 && words.get(0).getBottomLeft().y <= 100);
    }
}
