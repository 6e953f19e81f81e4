package com.sap.cloud.mobile.fiori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.button.MaterialButton;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.footer.PersistentFooter;
import com.sap.cloud.mobile.fiori.kpi.KpiView;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbar;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbarDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Each control shows from code with the data it is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlsTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_MaterialComponents_Light_NoActionBar);
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                findAll(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void persistentFooterShowsBothActionsAndCallsThePrimaryOne() {
        PersistentFooter footer = new PersistentFooter(mContext);
        footer.setPrimaryText("Save");
        footer.setSecondaryText("Cancel");
        List<View> clicked = new ArrayList<>();
        footer.setPrimaryActionClickListener(clicked::add);
        layout(footer, 1080, 400);

        List<MaterialButton> buttons = findAll(footer, MaterialButton.class, new ArrayList<>());
        List<String> texts = new ArrayList<>();
        MaterialButton save = null;
        for (MaterialButton button : buttons) {
            texts.add(button.getText().toString());
            if ("Save".contentEquals(button.getText())) {
                save = button;
            }
        }
        assertTrue(texts.toString(), texts.contains("Save") && texts.contains("Cancel"));
        save.performClick();
        assertEquals(1, clicked.size());
    }

    @Test
    public void toolbarShowsABitmapItemAsAnAvatarInItsOwnColours() {
        FioriToolbar toolbar = new FioriToolbar(mContext);
        toolbar.setTitle("Orders");
        Bitmap picture = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        toolbar.getMenu().add("Profile")
                .setIcon(new BitmapDrawable(mContext.getResources(), picture))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setItemIsAvatar(0, true);
        layout(toolbar, 1080, 400);
        layout(toolbar, 1080, 400);

        assertSame(toolbar, toolbar.getAvatar(0).getParent());
        assertTrue(toolbar.getAvatar(0).getImage() instanceof FioriToolbarDrawable);
    }

    @Test
    public void kpiViewShowsMetricAndUnitAboveItsLabel() {
        KpiView kpi = new KpiView(mContext);
        kpi.setMetric("500");
        kpi.setRightUnit("km");
        kpi.setLabel("Distance");
        layout(kpi, 600, 600);

        StaticLayoutTextView metric = (StaticLayoutTextView) kpi.getMetricView();
        assertEquals("500", metric.getStaticLayout().getText().toString());
        List<String> texts = new ArrayList<>();
        StaticLayoutTextView label = null;
        for (StaticLayoutTextView view : findAll(kpi, StaticLayoutTextView.class, new ArrayList<>())) {
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getStaticLayout().getText().toString());
                if ("Distance".contentEquals(view.getStaticLayout().getText())) {
                    label = view;
                }
            }
        }
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("500", "km", "Distance")));
        assertTrue(metric.getWidth() > 0);
        assertTrue("the label sits under the metric", label.getTop() >= metric.getBottom() - metric.getHeight() / 2);
    }
}
