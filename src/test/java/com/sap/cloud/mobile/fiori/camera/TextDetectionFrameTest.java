package com.sap.cloud.mobile.fiori.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Size;

import com.sap.cloud.mobile.fiori.ocr.MlKitTextDetectionView;
import com.sap.cloud.mobile.fiori.ocr.TextBlockTopology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextDetectionFrameTest {

    @Test
    public void eachFrameIsReleasedWhetherOrNotAnObserverListens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MlKitTextDetectionView view = new MlKitTextDetectionView(activity);
        activity.setContentView(view);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        int[] released = new int[1];
        FioriCamera.Locker locker = new FioriCamera.Locker(() -> released[0]++);

        view.onPreviewAvailable(frame, new Size(64, 48), locker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, released[0]);

        TextBlockTopology[] seen = new TextBlockTopology[1];
        view.setTopologyDetectionObserver(topology -> seen[0] = topology);
        view.onPreviewAvailable(frame, new Size(64, 48), locker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, released[0]);
        assertNotNull(seen[0]);
    }
}
