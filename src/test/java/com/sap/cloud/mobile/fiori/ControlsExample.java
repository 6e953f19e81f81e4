package com.sap.cloud.mobile.fiori;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.sap.cloud.mobile.fiori.footer.PersistentFooter;
import com.sap.cloud.mobile.fiori.formcell.ChoiceFormCell;
import com.sap.cloud.mobile.fiori.formcell.DateTimePicker;
import com.sap.cloud.mobile.fiori.formcell.DateTimePickerFormCell;
import com.sap.cloud.mobile.fiori.formcell.FilterChipFormCell;
import com.sap.cloud.mobile.fiori.formcell.SwitchFormCell;
import com.sap.cloud.mobile.fiori.kpi.KpiView;
import com.sap.cloud.mobile.fiori.object.CollectionViewItem;
import com.sap.cloud.mobile.fiori.object.DataTableView;
import com.sap.cloud.mobile.fiori.object.ObjectCell;
import com.sap.cloud.mobile.fiori.object.ObjectHeader;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellData;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellProvider;
import com.sap.cloud.mobile.fiori.timeline.views.TimelinePreviewCellView;
import com.sap.cloud.mobile.fiori.toolbar.FioriCollapsingToolbar;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Shows the fiori controls U1 to U9 from code, each with data it makes, and writes a PNG of each under
 * {@code target/fiori/}: <pre>mvn -B -ntp test -Dtest=ControlsExample</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class ControlsExample {

    private static final long DAY = 24 * 3600 * 1000L;

    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_MaterialComponents_Light_NoActionBar);

    @Test
    public void showEachControl() throws IOException {
        LinearLayout cells = column();
        for (int i = 1; i <= 3; i++) {
            ObjectCell cell = new ObjectCell(mContext);
            cell.setHeadline("Order " + (4710 + i));
            cell.setSubheadline("Customer " + i);
            cell.setFootnote("Due in " + i + " days");
            cell.setDetailImageCharacter("O" + i);
            cell.setStatus(i == 1 ? "Open" : "Closed", 0);
            cells.addView(cell);
        }
        shot("U1-object-cell", cells);

        ObjectHeader header = new ObjectHeader(mContext);
        header.setHeadline("Pump 7");
        header.setSubheadline("Hall B, line 3");
        header.setBody("Needs a new seal");
        header.setStatus("High", 0);
        header.setDetailImageCharacter("P");
        shot("U2-object-header", header);

        KpiView kpi = new KpiView(mContext);
        kpi.setMetric("500");
        kpi.setRightUnit("km");
        kpi.setLabel("Distance");
        shot("U3-kpi", kpi);

        DataTableView table = new DataTableView(mContext);
        table.setAdapter(new DataTableView.DataTableProvider() {
            @Override
            public void onBindViewHolder(@NonNull DataTableRowViewHolder holder, int position) {
                holder.getRow().setColumnWidths(140, 120, 100);
                holder.getRow().setText(0, position == 0 ? "Item" : "Item " + position);
                holder.getRow().setText(1, position == 0 ? "Price" : position * 10 + " EUR");
                holder.getRow().setText(2, position == 0 ? "Stock" : String.valueOf(100 - position));
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900));
        shot("U4-data-table", table);

        LinearLayout items = new LinearLayout(mContext);
        for (String name : new String[]{"Anna", "Ben", "Cleo"}) {
            CollectionViewItem item = new CollectionViewItem(mContext);
            item.setHeadline(name);
            item.setSubheadline("Sales");
            item.setAttribute("Berlin");
            item.setDetailImageCharacter(name.substring(0, 1));
            items.addView(item, new LinearLayout.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        shot("U5-collection-items", items);

        TimelineCellData past = event("Inspection", "Line 3", -3);
        TimelineCellData next = event("Seal change", "Pump 7", 2);
        TimelineCellProvider provider = new TimelineCellProvider();
        provider.setCellList(mContext, Arrays.asList(past, next));
        RecyclerView timeline = new RecyclerView(mContext);
        timeline.setLayoutManager(new LinearLayoutManager(mContext));
        timeline.setAdapter(provider);
        timeline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1400));
        shot("U6-timeline", timeline);
        TimelinePreviewCellView preview = new TimelinePreviewCellView(mContext);
        preview.setCellWidth(400);
        preview.bind(next);
        preview.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        shot("U6-timeline-preview", preview);

        LinearLayout toolbars = column();
        FioriToolbar toolbar = new FioriToolbar(mContext);
        toolbar.setTitle("Orders");
        toolbars.addView(toolbar);
        AppBarLayout appBar = new AppBarLayout(mContext);
        FioriCollapsingToolbar collapsing = new FioriCollapsingToolbar(mContext);
        collapsing.setTitle("Work orders");
        appBar.addView(collapsing);
        toolbars.addView(appBar);
        shot("U7-toolbars", toolbars);

        PersistentFooter footer = new PersistentFooter(mContext);
        footer.setPrimaryText("Save");
        footer.setSecondaryText("Cancel");
        shot("U8-footer", footer);

        LinearLayout form = column();
        FilterChipFormCell chips = new FilterChipFormCell(mContext);
        chips.setKey("Status");
        chips.setValueOptions(new String[]{"Open", "Closed", "Pending"});
        chips.setValue(Arrays.asList(0, 2));
        form.addView(chips);
        SwitchFormCell toggle = new SwitchFormCell(mContext);
        toggle.setKey("Notify me");
        toggle.setValue(true);
        form.addView(toggle);
        ChoiceFormCell choice = new ChoiceFormCell(mContext);
        choice.setKey("Repeat");
        choice.setValueOptions(new String[]{"Daily", "Weekly", "Monthly"});
        choice.setValue(1);
        form.addView(choice);
        DateTimePickerFormCell time = new DateTimePickerFormCell(mContext);
        time.setKey("Reminder");
        time.setDateTimePickerMode(DateTimePicker.DateTimePickerMode.TIME_PICKER);
        time.setValue(new Date());
        form.addView(time);
        shot("U9-form-cells", form);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TimelineCellData event(String headline, String description, int days) {
        TimelineCellData data = new TimelineCellData(mContext);
        data.setHeadline(headline);
        data.setDescription(description);
        data.setDueDate(new Date(System.currentTimeMillis() + days * DAY));
        return data;
    }

    /** Lays the view out at the screen's width, its own height, and writes it as a PNG. */
    private void shot(String name, View view) throws IOException {
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height = params != null && params.height > 0 ? params.height : 0;
        for (int pass = 0; pass < 2; pass++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(params != null && params.width > 0 ? params.width : width, View.MeasureSpec.EXACTLY),
                    height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/fiori");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file + " " + view.getWidth() + "x" + view.getHeight());
    }
}
