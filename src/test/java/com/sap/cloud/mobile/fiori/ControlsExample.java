/*
 * Builds the fiori controls in Robolectric tests, gives each sample data from code, and turns each
 * into a PNG through shot, which measures a view, lays it out and paints it onto a white bitmap.
 * showEachControl covers the plain views and puts the toolbars into a throwaway activity so they
 * have a window. showScanningAndOnboardingScreens hosts everything in one activity and starts ML
 * Kit when it is not running yet. It then drives the scan, text detection and onboarding screens,
 * idling the main looper before each shot so that posted work has run. Neither test asserts
 * anything; results show up as files and as lines printed to standard output.
 */
package com.sap.cloud.mobile.fiori;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.sap.cloud.mobile.fiori.camera.FioriCamera;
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
import com.sap.cloud.mobile.fiori.ocr.FioriOcrObservation;
import com.sap.cloud.mobile.fiori.ocr.MlKitTextDetectionView;
import com.sap.cloud.mobile.fiori.ocr.camera.CameraXProcessor;
import com.sap.cloud.mobile.fiori.onboarding.ConsentScreen;
import com.sap.cloud.mobile.fiori.onboarding.EulaScreen;
import com.sap.cloud.mobile.fiori.onboarding.OfflineInitSyncScreen;
import com.sap.cloud.mobile.fiori.onboarding.OfflineTransactionIssueScreen;
import com.sap.cloud.mobile.fiori.onboarding.SignInWithActionBarScreen;
import com.sap.cloud.mobile.fiori.onboarding.ext.ConsentScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.EulaScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineInitSyncScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineTransactionIssueScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.SignInWithActionBarScreenSettings;
import com.sap.cloud.mobile.fiori.qrcode.GraphicOverlay;
import com.sap.cloud.mobile.fiori.qrcode.QRCodeOverlay;
import com.sap.cloud.mobile.fiori.qrcode.QRCodeReaderDialogFragmentTest;
import com.sap.cloud.mobile.fiori.qrcode.QRCodeReaderScreen;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellData;
import com.sap.cloud.mobile.fiori.timeline.TimelineCellProvider;
import com.sap.cloud.mobile.fiori.timeline.views.TimelinePreviewCellView;
import com.sap.cloud.mobile.fiori.toolbar.FioriCollapsingToolbar;
import com.sap.cloud.mobile.fiori.toolbar.FioriToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Shows the fiori controls U1 to U12 from code, each with data it makes, and writes a PNG of each under
 * {@code target/fiori/}: <pre>mvn -B -ntp test -Dtest=ControlsExample</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class ControlsExample {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000. The L suffix makes the last
     * multiplication long, so event can multiply the result by a day count without int overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Every view in showEachControl is built on this context, which wraps the application in a
     * Material Components theme without an action bar, since Material views need such a theme to
     * build.
     */
    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_MaterialComponents_Light_NoActionBar);

    @Test
    public void showEachControl() throws IOException {
        LinearLayout cells = column();
        // Makes three cells for orders 4711 to 4713 (4710 + i). Only the first, with i == 1, gets
        // the Open status.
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
        // Position 0 is the header row, and the other rows derive their cells from the position;
        // for example, position 3 shows Item 3, 30 EUR and stock 97. With getItemCount at 5, that
        // is one header plus four rows.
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
        // shot measures a view at its layout height when that height is positive, so the table is
        // drawn exactly 900 pixels tall; without it, the height would be measured unspecified.
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900));
        shot("U4-data-table", table);

        LinearLayout items = new LinearLayout(mContext);
        for (String name : new String[]{"Anna", "Ben", "Cleo"}) {
            CollectionViewItem item = new CollectionViewItem(mContext);
            item.setHeadline(name);
            item.setSubheadline("Sales");
            item.setAttribute("Berlin");
            item.setDetailImageCharacter(name.substring(0, 1));
            // Each item sits in the horizontal row at a fixed width of 320 pixels and its own
            // height.
            items.addView(item, new LinearLayout.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        shot("U5-collection-items", items);

        // event sets the due date to now plus the given days, so one event lies three days back
        // and one two days ahead.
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
        CoordinatorLayout screen = new CoordinatorLayout(mContext);
        AppBarLayout appBar = new AppBarLayout(mContext);
        FioriCollapsingToolbar collapsing = new FioriCollapsingToolbar(mContext);
        collapsing.setToolbar(new FioriToolbar(mContext));
        collapsing.setTitle("Work orders");
        appBar.addView(collapsing);
        screen.addView(appBar);
        toolbars.addView(screen);
        // the collapsing title draws in a window
        Robolectric.buildActivity(AppCompatActivity.class).setup().get().setContentView(toolbars);
        shot("U7-toolbars", toolbars);
        // Passing false for animation collapses the bar at once, so the next shot already shows it
        // collapsed.
        appBar.setExpanded(false, false);
        shot("U7-toolbars-collapsed", toolbars);

        PersistentFooter footer = new PersistentFooter(mContext);
        footer.setPrimaryText("Save");
        footer.setSecondaryText("Cancel");
        shot("U8-footer", footer);

        LinearLayout form = column();
        FilterChipFormCell chips = new FilterChipFormCell(mContext);
        chips.setKey("Status");
        chips.setValueOptions(new String[]{"Open", "Closed", "Pending"});
        // Values are option indexes: 0 and 2 select Open and Pending.
        chips.setValue(Arrays.asList(0, 2));
        form.addView(chips);
        SwitchFormCell toggle = new SwitchFormCell(mContext);
        toggle.setKey("Notify me");
        toggle.setValue(true);
        form.addView(toggle);
        ChoiceFormCell choice = new ChoiceFormCell(mContext);
        choice.setKey("Repeat");
        choice.setValueOptions(new String[]{"Daily", "Weekly", "Monthly"});
        // Index 1 selects Weekly.
        choice.setValue(1);
        form.addView(choice);
        DateTimePickerFormCell time = new DateTimePickerFormCell(mContext);
        time.setKey("Reminder");
        time.setDateTimePickerMode(DateTimePicker.DateTimePickerMode.TIME_PICKER);
        // Uses the current time, so this picture differs from one run to the next.
        time.setValue(new Date());
        form.addView(time);
        shot("U9-form-cells", form);
    }

    @Test
    public void showScanningAndOnboardingScreens() throws Exception {
        // Sets the manufacturer that Build reports before the activity is built.
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // getInstance throws IllegalStateException while ML Kit is not initialised. In that case
        // its init provider is set up by hand under the given authority, and ML Kit is then ready
        // for the barcode and text detectors below.
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYetStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.sap.content2go.mlkitinitprovider");
        }

        // U10: a code in a camera frame, outlined on the preview's overlay as the preview's multi mode does
        Bitmap frame = QRCodeReaderDialogFragmentTest.picture("https://cards.example.com/deck/42", true);
        // getResult is read at once, so this relies on the scan task having finished by then;
        // get(0) takes the first code found and throws if the list is empty.
        Barcode code = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().build())
                .process(InputImage.fromBitmap(frame, 0)).getResult().get(0);
        FrameLayout preview = new FrameLayout(activity);
        ImageView picture = new ImageView(activity);
        picture.setImageBitmap(frame);
        preview.addView(picture);
        GraphicOverlay overlay = new GraphicOverlay(activity, null);
        overlay.setOverlayValidColor(Color.GREEN);
        // Both sizes given to SizeData are 300 by 300, the same as the layout size the preview
        // gets below, and the overlay draws in the valid colour set above.
        overlay.add(new QRCodeOverlay(overlay, new GraphicOverlay.SizeData(new Size(300, 300), new Size(300, 300)), code, true));
        preview.addView(overlay);
        preview.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        shot("U10-qr-preview", preview);
        System.out.println("U10 | preview read " + code.getRawValue());

        // U10: the scan screen with its frame overlay as set in XML; a picture without a code, then the hardware scanner
        QRCodeReaderScreen screen = new QRCodeReaderScreen(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hintText, "Scan the card's QR code, or see help")
                .addAttribute(R.attr.urlKeyword, "help").addAttribute(R.attr.urlLink, "https://cards.example.com/help").build());
        // A one-element array lets the listener write the result, since a lambda may only capture
        // locals that are effectively final.
        String[] scanned = new String[1];
        screen.setResultListener(value -> {
            scanned[0] = value;
            // The listener is a Kotlin function type, so the Java lambda must return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        screen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1800));
        activity.setContentView(screen);
        screen.start(activity);
        // Idling the main looper runs the work that start posted, so the shot shows the started
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        shot("U10-scan-screen", screen);
        // Scanning a picture without a code opens an error dialog, which the next shot takes from
        // the latest dialog's decor view after the looper has idled.
        screen.scanImage(QRCodeReaderDialogFragmentTest.picture("", false), activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        shot("U10-error-dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The action is the package name plus the screen's suffix, and the extra carries the
        // scanned text. After the looper idles, the listener has stored it in scanned[0], which is
        // printed below.
        activity.sendBroadcast(new Intent(activity.getPackageName() + QRCodeReaderScreen.SCANNER_ACTION_SUFFIX)
                .putExtra("com.symbol.datawedge.data_string", "4006381333931"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("U10 | hardware scanner read " + scanned[0]);

        // U11: text detection on the camera's frames
        MlKitTextDetectionView ocr = new MlKitTextDetectionView(activity);
        ocr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        activity.setContentView(ocr);
        // The observer flattens the detected rows into their word texts and prints them as one
        // line.
        ocr.setTopologyDetectionObserver(topology -> {
            List<String> words = new ArrayList<>();
            for (FioriOcrObservation.Row row : topology.getRows()) {
                for (FioriOcrObservation.Element word : row.getElements()) {
                    words.add(word.getText());
                }
            }
            System.out.println("U11 | text elements found: " + String.join(", ", words));
        });
        // A 400 by 100 white bitmap with the text drawn at x 10 and baseline 64 serves as the
        // camera frame.
        Bitmap text = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        text.eraseColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setTextSize(48);
        new Canvas(text).drawText("Invoice 4711", 10, 64, ink);
        // the camera hands each frame with a locker for its next one (made here as the camera does)
        Constructor<FioriCamera.Locker> locker = FioriCamera.Locker.class.getDeclaredConstructor(CameraXProcessor.INotifier.class);
        locker.setAccessible(true);
        ocr.onPreviewAvailable(text, new Size(400, 100), locker.newInstance((CameraXProcessor.INotifier) () -> { }));
        shadowOf(Looper.getMainLooper()).idle();
        shot("U11-ocr", ocr);

        // U12: onboarding screens
        EulaScreen eula = new EulaScreen(activity);
        eula.initialize(new EulaScreenSettings.Builder().setEulaUrl("file:///android_asset/eula.html").build());
        eula.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1800));
        activity.setContentView(eula);
        eula.setWebViewClientAndLoad(new WebViewClient());
        ViewGroup page = eula.findViewById(com.sap.cloud.mobile.onboarding.R.id.eula_webview);
        // Waits for the page to load: up to 100 rounds of 50 ms, about 5 seconds in all, idling
        // the looper each round, and stops as soon as the web view has a child view.
        for (int i = 0; i < 100 && page.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hides the progress bar so that the shot shows only the loaded page.
        eula.showProgressBar(false);
        shot("U12-eula", eula);

        OfflineInitSyncScreen sync = new OfflineInitSyncScreen(activity);
        sync.initialize(new OfflineInitSyncScreenSettings.Builder().setHeaderText("Getting your cards").build());
        sync.updateProgressBar(3, 10);
        activity.setContentView(sync);
        shot("U12-offline-init-sync", sync);

        OfflineTransactionIssueScreen issue = new OfflineTransactionIssueScreen(activity);
        issue.initialize(new OfflineTransactionIssueScreenSettings.Builder().setHeaderText("Unsent changes")
                .setInstruction("Jane has changes that were not sent.").setInstruction2("Ask Jane to sign in and sync.")
                .setButtonText("Continue").build());
        issue.setPrevUserName("Jane");
        issue.setPrevUserMail("jane@example.com");
        activity.setContentView(issue);
        shot("U12-offline-transaction-issue", issue);

        LinearLayout signIn = new LinearLayout(activity);
        signIn.setOrientation(LinearLayout.VERTICAL);
        Toolbar actionBar = new Toolbar(activity);
        SignInWithActionBarScreen screenSignIn = new SignInWithActionBarScreen(activity);
        screenSignIn.initialize(new SignInWithActionBarScreenSettings.Builder().setSearchQueryHint("Find a user").build());
        screenSignIn.setUserName("Jane", "jane@example.com");
        // Fills the toolbar's menu from the screen's options menu, so those items appear in the
        // shot above the screen.
        screenSignIn.onCreateOptionsMenu(actionBar.getMenu(), activity.getMenuInflater());
        signIn.addView(actionBar);
        signIn.addView(screenSignIn);
        activity.setContentView(signIn);
        shot("U12-sign-in", signIn);

        ConsentScreen consent = new ConsentScreen(activity);
        consent.initialize(new ConsentScreenSettings.Builder()
                .setScreenType(ConsentScreenSettings.ScreenType.OPTIONAL).setAllowButtonText("Allow")
                .addContentPage(new ConsentScreenSettings.ContentPage("Usage data", "Help us improve the app.",
                        "Learn more", "https://cards.example.com/privacy"))
                .build());
        activity.setContentView(consent);
        shot("U12-consent", consent);
    }

    /**
     * Vertical LinearLayout on mContext that stacks several controls into one shot.
     */
    private LinearLayout column() {
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * days may be negative for a past event. days * DAY is computed as long because DAY is long;
     * for example, 2 gives now plus 172,800,000 ms.
     */
    private TimelineCellData event(String headline, String description, int days) {
        TimelineCellData data = new TimelineCellData(mContext);
        data.setHeadline(headline);
        data.setDescription(description);
        data.setDueDate(new Date(System.currentTimeMillis() + days * DAY));
        return data;
    }

    /** Lays the view out at the screen's width, its own height, and writes it as a PNG. */
    private void shot(String name, View view) throws IOException {
        // Falls back to the display width. With the w411dp and xxhdpi qualifiers (density 3), that
        // is 411 × 3 = 1233 pixels.
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A positive layout height is used exactly. MATCH_PARENT and WRAP_CONTENT are negative
        // constants, so they fall back to 0, which makes the measure below unspecified so that the
        // view takes its own height.
        int height = params != null && params.height > 0 ? params.height : 0;
        // Measure and layout run twice, so the second pass sees whatever state the first layout
        // left in the view before it is drawn.
        for (int pass = 0; pass < 2; pass++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(params != null && params.width > 0 ? params.width : width, View.MeasureSpec.EXACTLY),
                    height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max(1, ...) keeps the bitmap at least 1 by 1, because createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill comes first, so transparent parts of the view are white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File("target/fiori");
        // The result of mkdirs is ignored; it is false when the folder already exists, and then
        // the file is written there anyway.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file + " " + view.getWidth() + "x" + view.getHeight());
    }
}
