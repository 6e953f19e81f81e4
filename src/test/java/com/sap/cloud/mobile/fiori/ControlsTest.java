/*
 * Robolectric tests that build Fiori controls in code, lay them out and check what they show, what
 * they draw and which callbacks fire. Each view is themed through the shared context and sized by
 * `layout`, which fixes the width exactly and caps the height. The visible strings are then read
 * by `texts`, which uses `findAll` to walk the whole view tree. Tests marked with native graphics
 * mode draw into bitmaps and compare real pixels. Several tests lay a view out twice, and their
 * checks apply to the second pass.
 */
package com.sap.cloud.mobile.fiori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.sap.cloud.mobile.fiori.common.StaticLayoutTextView;
import com.sap.cloud.mobile.fiori.footer.PersistentFooter;
import com.sap.cloud.mobile.fiori.kpi.KpiView;
import com.sap.cloud.mobile.fiori.object.CollectionViewItem;
import com.sap.cloud.mobile.fiori.object.DataTableView;
import com.sap.cloud.mobile.fiori.object.ObjectCell;
import com.sap.cloud.mobile.fiori.object.ObjectCellSwipeControl;
import com.sap.cloud.mobile.fiori.object.ObjectHeader;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellData;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellProvider;
import com.sap.cloud.mobile.fiori.timeline.views.TimelineCellView;
import com.sap.cloud.mobile.fiori.toolbar.FioriCollapsingToolbar;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbar;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbarDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Each control shows from code with the data it is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlsTest {

    /**
     * Rebuilt before every test by `setUp`, so no test sees views or state left by another.
     */
    private Context mContext;

    @Before
    public void setUp() {
        // Wraps the application in a MaterialComponents theme, because Material widgets such as
        // `MaterialButton` and `Chip` refuse to inflate under a theme that is not of that family.
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_MaterialComponents_Light_NoActionBar);
    }

    /**
     * Measures at an exact width but lets the height shrink to what the view needs, up to the cap,
     * then places the view at the top left. For example, `layout(footer, 1080, 400)` gives a width
     * of 1080 and a height of at most 400.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
    }

    /**
     * Pre-order, depth-first walk that tests the root itself first. Matches are appended to the
     * list passed in, and that same list is returned so calls can be inlined. With `View.class` it
     * returns every view in the tree, including the root.
     */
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

    /** @return the texts of the laid out, visible text views under the root */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : findAll(root, View.class, new ArrayList<>())) {
            // A view counts only if the last layout gave it a non-zero size; views with zero size
            // are skipped even when visible.
            boolean shown = view.getWidth() > 0 && view.getHeight() > 0;
            // Walks from the view up to and including the root, stopping at the root's parent, or
            // at null for a detached root. The first ancestor that is not VISIBLE clears `shown`,
            // and that also ends the loop.
            for (View v = view; shown && v != root.getParent() && v != null; v = (View) v.getParent()) {
                shown = v.getVisibility() == View.VISIBLE;
            }
            // A `StaticLayoutTextView` is read through its layout, since that holds the text it
            // draws. When it has no layout yet, it is read only if it is also a `TextView`.
            if (shown && view instanceof StaticLayoutTextView && ((StaticLayoutTextView) view).getStaticLayout() != null) {
                texts.add(((StaticLayoutTextView) view).getStaticLayout().getText().toString());
            } else if (shown && view instanceof android.widget.TextView) {
                texts.add(((android.widget.TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void persistentFooterShowsBothActionsAndCallsThePrimaryOne() {
        PersistentFooter footer = new PersistentFooter(mContext);
        footer.setPrimaryText("Save");
        footer.setSecondaryText("Cancel");
        List<View> clicked = new ArrayList<>();
        // Each click appends the clicked view, so the list's size counts the calls to the primary
        // listener.
        footer.setPrimaryActionClickListener(clicked::add);
        layout(footer, 1080, 400);

        List<MaterialButton> buttons = findAll(footer, MaterialButton.class, new ArrayList<>());
        List<String> texts = new ArrayList<>();
        MaterialButton save = null;
        for (MaterialButton button : buttons) {
            texts.add(button.getText().toString());
            // `contentEquals` compares the button's `CharSequence` text by content, which also
            // works when the text is not a `String`.
            if ("Save".contentEquals(button.getText())) {
                save = button;
            }
        }
        assertTrue(texts.toString(), texts.contains("Save") && texts.contains("Cancel"));
        // `save` stays null if no button reads "Save"; the assertion above is expected to fail
        // first in that case.
        save.performClick();
        assertEquals(1, clicked.size());
    }

    @Test
    public void toolbarShowsABitmapItemAsAnAvatarInItsOwnColours() {
        FioriToolbar toolbar = new FioriToolbar(mContext);
        toolbar.setTitle("Orders");
        // A solid red 24×24 bitmap serves as the menu item's icon.
        Bitmap picture = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        toolbar.getMenu().add("Profile")
                .setIcon(new BitmapDrawable(mContext.getResources(), picture))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Index 0 is the single item added above.
        toolbar.setItemIsAvatar(0, true);
        layout(toolbar, 1080, 400);
        layout(toolbar, 1080, 400);

        // The avatar must be a direct child of the toolbar, not of a menu view inside it.
        assertSame(toolbar, toolbar.getAvatar(0).getParent());
        // The bitmap must have been wrapped in a `FioriToolbarDrawable` instead of staying a plain
        // `BitmapDrawable`.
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
        // Unlike `texts`, this check looks only at each view's own visibility, not at its size or
        // its ancestors.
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
        // This allows an overlap of up to half the metric's height. For example, with the metric
        // at top 0 and height 100, the label's top must be at least 50.
        assertTrue("the label sits under the metric", label.getTop() >= metric.getBottom() - metric.getHeight() / 2);
    }

    @Test
    public void objectCellsShowTheirTextsAndASwipeReportsTheRow() {
        List<Integer> swiped = new ArrayList<>();
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        // Three rows, each bound with texts that contain its position, so the test can tell row 1
        // apart from the others.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ObjectCell cell = new ObjectCell(parent.getContext());
                // With a width of MATCH_PARENT, each cell spans the list's 1080 pixels.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // `ViewHolder` is abstract, so an empty anonymous subclass is needed.
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ObjectCell cell = (ObjectCell) holder.itemView;
                cell.setHeadline("Order " + position);
                cell.setSubheadline("Customer " + position);
                cell.setStatus("Open", 0);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The callback records only the adapter position it receives.
        ObjectCellSwipeControl swipeControl = new ObjectCellSwipeControl(mContext,
                (holder, direction, position) -> swiped.add(position));
        new ItemTouchHelper(swipeControl).attachToRecyclerView(list);
        layout(list, 1080, 1920);

        // `texts` runs twice: once for the failure message and once for the check.
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("Order 1", "Customer 1", "Open")));
        // The list has not been scrolled, so child 1 is the view bound at position 1.
        View row = list.getChildAt(1);
        assertTrue(row.getHeight() > 0 && row.getTop() >= list.getChildAt(0).getBottom());
        // Calls the swipe callback directly, without simulating a gesture. The listener must
        // receive adapter position 1.
        swipeControl.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList(1), swiped);
    }

    /**
     * Native graphics mode makes the canvas write real pixels, so the colour can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeControlDrawsTheBackgroundItIsGiven() {
        ObjectCellSwipeControl swipeControl = new ObjectCellSwipeControl(mContext, (holder, direction, position) -> { });
        // Takes a colour resource id, which the assertion below resolves to a colour value.
        swipeControl.setBackground(android.R.color.holo_green_dark);
        View row = new View(mContext);
        layout(row, 1080, 200);
        Bitmap drawn = Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888);
        // A swipe of 400 pixels to the right with no vertical move, drawn while the swipe is
        // active. This exposes the strip from x 0 to 400 on the left of the row.
        swipeControl.onChildDraw(new Canvas(drawn), new RecyclerView(mContext), new RecyclerView.ViewHolder(row) { },
                400, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);

        // The point (10, 100) lies inside the exposed strip, at the row's vertical middle.
        assertEquals(ContextCompat.getColor(mContext, android.R.color.holo_green_dark), drawn.getPixel(10, 100));
    }

    @Test
    public void objectCellRebindShowsOnlyTheNewStatusLabel() {
        ObjectCell cell = new ObjectCell(mContext);
        // A status icon is set first, so the label is shown next to an existing status.
        cell.setStatus(ObjectCell.POSITIVE, 0, android.R.string.ok);
        cell.setStatusLabel("Old", 0);
        layout(cell, 1080, 400);
        // The new label is set after a layout has already shown the old one. The old text must
        // then no longer count as visible.
        cell.setStatusLabel("New", 0);
        layout(cell, 1080, 400);

        assertTrue(texts(cell).toString(), texts(cell).contains("New") && !texts(cell).contains("Old"));
    }

    @Test
    public void objectHeaderShowsItsTextsOnItsFirstPage() {
        ObjectHeader header = new ObjectHeader(mContext);
        header.setHeadline("Pump 7");
        header.setSubheadline("Hall B");
        header.setBody("Needs a new seal");
        header.setStatus("High", 0);
        layout(header, 1080, 1920);
        layout(header, 1080, 1920);

        List<String> texts = texts(header);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pump 7", "Hall B", "Needs a new seal", "High")));
        assertTrue(header.getMeasuredHeight() > 0);
    }

    @Test
    public void headerAndKpiTakeStyledTexts() {
        ObjectHeader header = new ObjectHeader(mContext);
        header.setHeadline("Pump 7");
        header.setSubheadline(new SpannableString("Hall B"));
        header.setDescription(new SpannableString("Needs a new seal"));
        layout(header, 1080, 1920);
        layout(header, 1080, 1920);
        KpiView kpi = new KpiView(mContext);
        kpi.setIsProgressEnabled(true);
        kpi.setMetric(new SpannableString("25"));
        kpi.setRightUnit(new SpannableString("%"));
        layout(kpi, 600, 600);
        // Drawing the KPI once means its texts are read after a full measure, layout and draw.
        kpi.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));

        assertTrue(texts(header).toString(), texts(header).containsAll(Arrays.asList("Pump 7", "Needs a new seal")));
        assertTrue(texts(kpi).toString(), texts(kpi).containsAll(Arrays.asList("25", "%")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kpiArcSitsOnItsRingAfterTheWidthChanges() {
        Bitmap[] drawn = new Bitmap[2];
        // Pass 0 lays out and draws at 600 before widening to 800, while pass 1 starts directly at
        // 800. The two bitmaps must then match pixel for pixel, so nothing computed for the
        // 600-wide draw may remain.
        for (int i = 0; i < 2; i++) {
            KpiView kpi = new KpiView(mContext);
            kpi.setIsProgressEnabled(true);
            kpi.setMetric("25");
            kpi.setRightUnit("%");
            if (i == 0) {
                layout(kpi, 600, 600);
                kpi.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
            }
            kpi.setMaxWidth(800);
            layout(kpi, 800, 600);
            // The bitmap's height follows the height from the layout, so both passes draw into
            // bitmaps of the same size only if their laid-out heights agree.
            drawn[i] = Bitmap.createBitmap(800, kpi.getHeight(), Bitmap.Config.ARGB_8888);
            kpi.draw(new Canvas(drawn[i]));
        }
        assertTrue("redrawn wider as if first drawn so", drawn[0].sameAs(drawn[1]));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void collapsingToolbarDrawsItsExpandedTitleUnderItsBar() {
        FioriCollapsingToolbar collapsing = new FioriCollapsingToolbar(mContext);
        collapsing.setToolbar(new Toolbar(mContext));
        collapsing.setTitle("Work orders");
        AppBarLayout appBar = new AppBarLayout(mContext);
        appBar.addView(collapsing);
        // The app bar becomes the content of a started activity, so the toolbar is attached to a
        // window before it is laid out.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(appBar);
        layout(appBar, 1080, 1920);
        Bitmap drawn = Bitmap.createBitmap(1080, collapsing.getHeight(), Bitmap.Config.ARGB_8888);
        collapsing.draw(new Canvas(drawn));

        // Only the rows of pixels below the toolbar's bottom edge are copied into `under`.
        int bar = collapsing.getToolbar().getBottom();
        int[] under = new int[1080 * (drawn.getHeight() - bar)];
        drawn.getPixels(under, 0, 1080, 0, bar, 1080, drawn.getHeight() - bar);
        // The check passes if any pixel differs from the first one. A region of a single colour,
        // or an empty one, fails.
        assertTrue("the title shows under the bar", Arrays.stream(under).anyMatch(pixel -> pixel != under[0]));
    }

    @Test
    public void dataTableShowsItsHeaderAndRows() {
        DataTableView table = new DataTableView(mContext);
        table.setAdapter(new DataTableView.DataTableProvider() {
            @Override
            public void onBindViewHolder(@NonNull DataTableRowViewHolder holder, int position) {
                // Row 0 acts as the header ("Item", "Price"). Other rows derive their texts from
                // the position: position 2 gives "Item 2" and 2 * 10 + " EUR" = "20 EUR".
                holder.getRow().setColumnWidths(120, 200);
                holder.getRow().setText(0, position == 0 ? "Item" : "Item " + position);
                holder.getRow().setText(1, position == 0 ? "Price" : position * 10 + " EUR");
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        layout(table, 1080, 800);
        layout(table, 1080, 800);

        List<String> texts = texts(table);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Item", "Price", "Item 2", "20 EUR")));
    }

    @Test
    public void collectionItemShowsItsImageCharacterAndTexts() {
        CollectionViewItem item = new CollectionViewItem(mContext);
        item.setHeadline("Anna");
        item.setSubheadline("Sales");
        item.setAttribute("Berlin");
        item.setDetailImageCharacter("A");
        layout(item, 300, 800);

        assertTrue(texts(item).toString(), texts(item).containsAll(Arrays.asList("A", "Anna", "Sales", "Berlin")));
        // The avatar stack must end above the point where the description view begins.
        assertTrue(item.getAvatarStack().getBottom() <= item.getDescriptionView().getTop());
    }

    @Test
    public void timelineShowsEachEventInACardUnderItsMonth() {
        TimelineCellData event = new TimelineCellData(mContext);
        event.setHeadline("Inspection");
        event.setDescription("Line 3");
        // Two days ahead: 2 * 24 * 3600 is an int, and multiplying by 1000L gives 172,800,000 ms
        // as a long.
        event.setDueDate(new Date(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L));
        TimelineCellProvider provider = new TimelineCellProvider();
        provider.setCellList(mContext, Arrays.asList(event));
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(provider);
        layout(list, 1080, 1920);

        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("Inspection", "Line 3")));
        TimelineCellView first = (TimelineCellView) list.getChildAt(0);
        // The first row is a MARKER cell, so the event's card follows it.
        assertEquals(TimelineCellView.TimelineCellType.MARKER, first.getCellType());
    }

    @Test
    public void timelineFollowsNewCellsAndTheEndOfLoading() {
        TimelineCellProvider provider = new TimelineCellProvider();
        // The provider is given a loading state before it is attached to the list.
        provider.setIsLoading(false);
        RecyclerView list = new RecyclerView(mContext);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(provider);
        List<TimelineCellData> events = new ArrayList<>();
        for (String headline : new String[] {"Inspection", "Repair", "Audit"}) {
            TimelineCellData event = new TimelineCellData(mContext);
            event.setHeadline(headline);
            // `events.size()` is 0, 1 and 2 on the three passes, so the events fall 2, 3 and 4
            // days ahead.
            event.setDueDate(new Date(System.currentTimeMillis() + (2 + events.size()) * 24 * 3600 * 1000L));
            events.add(event);
        }
        provider.setIsLoading(true);
        provider.setCellList(mContext, events);
        layout(list, 1080, 1920);
        // Shrinks the list to its first event while loading is still on.
        provider.setCellList(mContext, events.subList(0, 1));
        layout(list, 1080, 1920);
        // The item animator keeps the views of removed rows as children until their animations
        // end, so they are finished before the children are counted.
        list.getItemAnimator().endAnimations();

        assertTrue(texts(list).toString(), texts(list).contains("Inspection") && !texts(list).contains("Audit"));
        // After the shrink, no stale row may stay attached.
        assertEquals(provider.getItemCount(), list.getChildCount());
        // Ending the load must leave exactly one child per item the provider reports, whatever
        // rows it adds or drops for loading.
        provider.setIsLoading(false);
        layout(list, 1080, 1920);
        list.getItemAnimator().endAnimations();
        assertEquals(provider.getItemCount(), list.getChildCount());
    }
}
