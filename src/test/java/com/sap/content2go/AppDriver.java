package com.sap.content2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowFingerprintManager;
import stubs.server.CardServer;

/**
 * Plays the system, the device and the user for the app under Robolectric: starts the launcher activity through
 * the manifest, then each activity that the app starts (results go back to the caller's request code), and
 * performs the user's steps, which README.md ("Start the app") lists. Used by {@link StartApp} and the job tests.
 */
public class AppDriver {

    /** One screen of the task: its controller, and who waits for its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean mStopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** Thrown instead of ending the JVM when the app ends its process. */
    private static final class ProcessExit extends SecurityException {
        ProcessExit() {
            super("Runtime.exit");
        }
    }

    private static volatile boolean sExitRequested;
    /** The card server that the start runs (-Dserver=true), or null. */
    static CardServer sServer;
    private final Deque<Screen> mTask = new ArrayDeque<>();
    private final List<Intent> mOtherApps = new ArrayList<>();
    private final File mOut = new File("target/start");
    private final java.util.Set<String> mBrowsed = new java.util.HashSet<>();
    private int mShot;
    private boolean mVerbose;

    /**
     * Starts the card server stand-in (port 0: a free one) and points this JVM at it, as a device set up for it:
     * its certificate is trusted and the e-mail discovery setting names it. The app learns its address only from
     * what the user types, a registration link or the discovery answer.
     */
    public static CardServer startServer(String port) throws Exception {
        CardServer server = CardServer.start("--port", port);
        server.useTrustStore();
        System.setProperty("discovery.service.url", server.baseUrl());
        return server;
    }

    /** Starts the app from its launcher intent and lets it settle (with -Dserver=true, the card server first). */
    public static AppDriver start() throws Exception {
        if (Boolean.getBoolean("server")) {
            CardServer server = sServer = startServer(System.getProperty("cardserver.port", "8443"));
            System.out.println("--- card server: " + server.baseUrl() + "  client id: cards-sample-client"
                    + "\n--- registration link: " + server.registrationLink()
                    + "\n--- e-mail discovery: user@example.com;  state: " + server.baseUrl() + "/admin/state");
        }
        AppDriver driver = new AppDriver();
        driver.mOut.mkdirs();
        for (File old : driver.mOut.listFiles()) {
            old.delete(); // an earlier run's screens
        }
        trapProcessExit();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        driver.launch(launcher, -1);
        driver.settle();
        return driver;
    }

    /** Performs the user's steps, separated by {@code ;}, letting the app settle after each. */
    public AppDriver steps(String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                step(step);
            }
        }
        return this;
    }

    /** Performs one step and lets the app settle. */
    public AppDriver step(String step) throws Exception {
        if (mVerbose) {
            System.out.println("\n>>> " + step);
        }
        try {
            perform(step);
        } catch (ProcessExit e) {
            sExitRequested = true;
        }
        settle();
        return this;
    }

    /** Lets the app run until the condition holds, at most the given time; returns whether it held. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step("wait:500");
        }
        return true;
    }

    /** The activity on top of the task, or null when none is left. */
    public Activity top() {
        return mTask.isEmpty() ? null : mTask.peek().activity();
    }

    /** The texts that show on screen, top window last. */
    public List<String> texts() throws Exception {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    /** The view that shows a text, hint or id of that name, or null. */
    public View view(String name) throws Exception {
        View view = find(name, false);
        return view != null ? view : find(name, true);
    }

    /** Prints what the screen shows (when verbose) and writes its PNG. */
    public void show() throws Exception {
        show(null);
    }

    /**
     * Plays the job scheduler: starts the pending job of that id in its service, as the system does when the
     * job's constraints are met, and lets the app settle. Returns the service, or null when no such job is pending.
     */
    public android.app.job.JobService runJob(int jobId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.job.JobInfo job = ((android.app.job.JobScheduler) app.getSystemService(
                android.content.Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        if (job == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.app.job.JobService> cls = (Class<? extends android.app.job.JobService>)
                Class.forName(job.getService().getClassName());
        android.app.job.JobService service = Robolectric.buildService(cls).create().get();
        service.onStartJob(null);
        settle();
        return service;
    }

    /**
     * Another app (mail, browser) opens a link: the system resolves the intent to the app's activity through
     * the manifest's filters and starts it (a single-top activity on top gets it as a new intent).
     */
    public AppDriver open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(app, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        launch(intent, -1);
        settle();
        return this;
    }

    /** What the app asked other apps for (implicit intents), oldest first. */
    public List<Intent> otherAppRequests() {
        return mOtherApps;
    }

    public AppDriver verbose(boolean verbose) {
        mVerbose = verbose;
        return this;
    }

    private void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "tap": {
                // a user waits a moment for what the app is still binding (cards rebind as they render)
                View key = awaitView(() -> find(arg, false), Long.getLong("settle.ms", 20000L));
                if (key == null) {
                    throw new AssertionError("no view shows '" + arg + "'");
                }
                View view = key;
                while (!view.isClickable() && view.getParent() instanceof View) {
                    if (view.getParent() instanceof AdapterView && !(view.getParent() instanceof AbsSpinner)) {
                        // a row of a list or of a drop-down: the list reports the item click
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    view = (View) view.getParent();
                }
                View value = view.isClickable() ? null : cell(key, View::isClickable); // a form cell's key: its value
                (value != null ? value : view).performClick();
                break;
            }
            case "type": {
                String target = arg.substring(0, arg.indexOf('='));
                View view = find(target, true);
                View key = view instanceof EditText ? null : find(target, false);
                if (key != null) {
                    view = cell(key, EditText.class::isInstance); // a form cell by its key
                }
                if (!(view instanceof EditText)) {
                    throw new AssertionError("no text field '" + target + "'");
                }
                view.requestFocus();
                ((EditText) view).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            }
            case "scroll":
                scrollTo(arg);
                break;
            case "swipe": {
                // swipe:<text or id>=left|right|up|down drags a finger across most of that view
                String target = arg.substring(0, arg.indexOf('='));
                String direction = arg.substring(arg.indexOf('=') + 1);
                View view = find(target, true);
                if (view == null) {
                    throw new AssertionError("no view '" + target + "'");
                }
                drag(view, direction);
                break;
            }
            case "drag": {
                // drag:<text>=<text>: a long press on the list item that shows the first text, then the finger moves
                // it toward the item that shows the second (held at the list's edge while the list scrolls) until it
                // has passed that item, whose place it takes, and lets go. Meanwhile the display shows a frame each
                // 16 ms (the list's own scrolling while the finger holds still takes its time)
                View item = itemOf(find(arg.substring(0, arg.indexOf('=')), false));
                String other = arg.substring(arg.indexOf('=') + 1);
                View place = item == null ? null : itemOf(find((View) item.getParent(), other, false));
                if (place == null) {
                    throw new AssertionError("no two list items show '" + arg + "'");
                }
                RecyclerView list = (RecyclerView) item.getParent();
                RecyclerView.ViewHolder held = list.getChildViewHolder(item);
                int toward = Integer.signum(list.getChildAdapterPosition(place) - held.getAdapterPosition());
                float x = list.getWidth() / 2f;
                float y = (Math.max(item.getTop(), 0) + Math.min(item.getBottom(), list.getHeight())) / 2f;
                long down = android.os.SystemClock.uptimeMillis();
                Duration frameDelay = ShadowChoreographer.getFrameDelay();
                ShadowChoreographer.setPaused(true);
                ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
                try {
                    touch(list, down, android.view.MotionEvent.ACTION_DOWN, x, y);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
                    for (int frame = 0; frame < 3000 && place != null
                            && Integer.signum(list.getChildAdapterPosition(place) - held.getAdapterPosition()) == toward; frame++) {
                        y = Math.max(0, Math.min(list.getHeight() - 1, y + toward * list.getHeight() / 50f));
                        touch(list, down, android.view.MotionEvent.ACTION_MOVE, x, y);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                        place = itemOf(find(list, other, false));
                    }
                    touch(list, down, android.view.MotionEvent.ACTION_UP, x, y);
                } finally {
                    ShadowChoreographer.setFrameDelay(frameDelay);
                    ShadowChoreographer.setPaused(false);
                }
                break;
            }
            case "pick": {
                // the user sets the open date or time picker (pick:2025-06-30, pick:7:45) and confirms it
                android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (picker instanceof android.app.DatePickerDialog) {
                    java.time.LocalDate date = java.time.LocalDate.parse(arg);
                    ((android.app.DatePickerDialog) picker).updateDate(date.getYear(), date.getMonthValue() - 1,
                            date.getDayOfMonth());
                } else if (picker instanceof android.app.TimePickerDialog) {
                    java.time.LocalTime time = java.time.LocalTime.parse(arg,
                            java.time.format.DateTimeFormatter.ofPattern("H:mm"));
                    ((android.app.TimePickerDialog) picker).updateTime(time.getHour(), time.getMinute());
                } else {
                    throw new AssertionError("no date or time picker shows");
                }
                ((android.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "camera": {
                // the user holds a picture (a PNG file) before the camera that the top screen opened: the host
                // camera hands the screen a preview frame that shows it
                Camera camera = null;
                for (Class<?> cls = top().getClass(); camera == null && cls != null; cls = cls.getSuperclass()) {
                    for (Field field : cls.getDeclaredFields()) {
                        if (camera == null && field.getType() == Camera.class) {
                            field.setAccessible(true);
                            camera = (Camera) field.get(top());
                        }
                    }
                }
                if (camera == null) {
                    throw new AssertionError("no camera is open");
                }
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(javax.imageio.ImageIO.read(new File(arg)), size.width, size.height));
                break;
            }
            case "fingerprint": {
                // the user touches the fingerprint sensor with the enrolled finger (fingerprint:other: a finger
                // that the sensor does not know)
                ShadowFingerprintManager sensor = Shadow.extract(
                        RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
                if (arg.isEmpty()) {
                    sensor.authenticationSucceeds();
                } else {
                    sensor.authenticationFails();
                }
                break;
            }
            case "back": {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else if (!mTask.isEmpty()) {
                    mTask.peek().activity().onBackPressed();
                }
                break;
            }
            case "background":
                if (!mTask.isEmpty()) {
                    stop(mTask.peek());
                }
                // the process counts as in the background only a moment (700 ms) after its last activity stops
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            case "foreground":
                if (!mTask.isEmpty()) {
                    resume(mTask.peek());
                }
                break;
            case "until": {
                // the app works in the background (sign-in, downloads, key derivation): wait until the view shows
                if (awaitView(() -> view(arg), Long.getLong("until.ms", 90000L)) == null) {
                    throw new AssertionError("no view shows '" + arg + "' in time");
                }
                break;
            }
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "allow": {
                // the user allows what the top screen asked for last on the system's permission dialog
                Activity asking = mTask.peek().activity();
                ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
                if (request == null) {
                    throw new AssertionError("the app asked for no permission");
                }
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                break;
            }
            default:
                throw new AssertionError("unknown step '" + step + "'");
        }
    }

    /** Lets the app settle until the lookup finds a view, at most the given time; the view, or null. */
    private View awaitView(java.util.concurrent.Callable<View> lookup, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        View view;
        while ((view = lookup.call()) == null && System.currentTimeMillis() < end) {
            settle();
        }
        return view;
    }

    /** Runs the main looper until the app is quiet, following the activities that it starts and ends. */
    public void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + Long.getLong("settle.ms", 20000L);
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            boolean changed = browse();
            if (sExitRequested) {
                sExitRequested = false;
                System.out.println("--- the app ended its process; the system starts what it asked for");
                while (!mTask.isEmpty()) {
                    destroy(mTask.pop());
                }
                // the ended process has no activity left: it leaves the foreground (the process lifecycle
                // reports that after its delay), so the restarted launcher comes to the foreground afresh
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                changed = true;
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // the system removes a finished activity wherever it stands in the task
            Screen done = mTask.stream().filter(screen -> screen.activity().isFinishing()).findFirst().orElse(null);
            if (started != null) {
                int requestCode = -1;
                if (!mTask.isEmpty()) {
                    ShadowActivity caller = shadowOf(mTask.peek().activity());
                    ShadowActivity.IntentForResult forResult = caller.peekNextStartedActivityForResult();
                    if (forResult != null && forResult.intent.filterEquals(started)) {
                        requestCode = caller.getNextStartedActivityForResult().requestCode;
                    }
                }
                launch(started, requestCode);
                changed = true;
            } else if (done != null) {
                boolean onTop = done == mTask.peek();
                mTask.remove(done);
                destroy(done);
                if (mTask.isEmpty()) {
                    System.out.println("--- the task has no activity left");
                } else if (onTop) {
                    Screen below = mTask.peek();
                    if (done.requestCode >= 0) {
                        ShadowActivity shadow = shadowOf(done.activity());
                        shadowOf(below.activity()).receiveResult(done.controller.getIntent(),
                                shadow.getResultCode(), shadow.getResultIntent());
                    }
                    resume(below);
                }
                changed = true;
            }
            if (changed) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * The browser's part for a web view of the top screen that was asked to load a web address: it fetches the
     * address without following redirects and, on a redirect, offers the new address to the page's client as a
     * browser does (the client keeps it, or the web view loads it).
     */
    private boolean browse() throws Exception {
        if (mTask.isEmpty()) {
            return false;
        }
        List<View> webViews = new ArrayList<>();
        collect(mTask.peek().activity().getWindow().getDecorView(), WebView.class::isInstance, webViews);
        for (View view : webViews) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url == null || !url.startsWith("http") || !mBrowsed.add(System.identityHashCode(webView) + url)) {
                continue;
            }
            OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
            String location;
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                location = response.isRedirect() ? response.header("Location") : null;
            }
            System.out.println("--- the browser loaded " + url + (location != null ? " -> " + location : ""));
            if (location != null) {
                Uri uri = Uri.parse(location);
                WebResourceRequest request = new WebResourceRequest() {
                    public Uri getUrl() { return uri; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return true; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
                };
                WebViewClient pageClient = shadowOf(webView).getWebViewClient();
                if (pageClient == null || !pageClient.shouldOverrideUrlLoading(webView, request)) {
                    webView.loadUrl(location);
                }
            }
            return true;
        }
        return false;
    }

    /** Collects the views of that kind in a view's tree, in drawing order. */
    private static void collect(View view, java.util.function.Predicate<View> kind, List<View> found) {
        if (kind.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), kind, found);
            }
        }
    }

    /** The shown view of that kind in the form cell of a key (the label's parent), or null. */
    private static View cell(View key, java.util.function.Predicate<View> kind) {
        List<View> found = new ArrayList<>();
        collect((View) key.getParent(), view -> view.isShown() && kind.test(view), found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The list item (a RecyclerView's child) that holds the view, or null. */
    private static View itemOf(View view) {
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The camera's preview frame (NV21, its luminance first) of a picture held before it, fitted in, on white. */
    private static byte[] frame(java.awt.image.BufferedImage picture, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        double scale = 0.9 * Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = (int) Math.floor((x - width / 2.0) / scale + picture.getWidth() / 2.0);
                int py = (int) Math.floor((y - height / 2.0) / scale + picture.getHeight() / 2.0);
                boolean in = px >= 0 && py >= 0 && px < picture.getWidth() && py < picture.getHeight();
                int argb = in ? picture.getRGB(px, py) : -1;
                int luma = (299 * (argb >> 16 & 255) + 587 * (argb >> 8 & 255) + 114 * (argb & 255)) / 1000;
                int alpha = argb >>> 24;
                frame[y * width + x] = (byte) ((luma * alpha + 255 * (255 - alpha)) / 255);
            }
        }
        return frame;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT); // what a chooser offers
            CharSequence text = (shared != null ? shared : intent).getCharSequenceExtra(Intent.EXTRA_TEXT);
            System.out.println("--- the app asked another app for: " + intent + (text != null ? "\n    text: " + text : ""));
            mOtherApps.add(intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mTask.isEmpty()) {
                destroy(mTask.pop());
            }
        }
        if (!mTask.isEmpty()) {
            Screen top = mTask.peek();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && top.activity().getClass().getName().equals(name)) {
                top.controller.newIntent(intent);
                if (top.activity().getWindow().getDecorView().getVisibility() != View.VISIBLE) {
                    resume(top); // the task comes back to the front
                }
                return;
            }
            stop(top);
        }
        System.out.println("--- start " + name + (requestCode >= 0 ? " for result " + requestCode : ""));
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        mTask.push(new Screen(controller, requestCode));
        controller.setup().visible();
    }

    /**
     * Scrolls the lists of the top window down, a half screen at a time, until a view shows that text or id;
     * at the end it turns and scrolls up (the app may have scrolled to the bottom itself), up to the settle time.
     */
    private void scrollTo(String name) throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("settle.ms", 20000L);
        int direction = 1;
        while (view(name) == null && System.currentTimeMillis() < end) {
            List<View> roots = windows();
            List<View> lists = new ArrayList<>();
            collectScrollables(roots.get(roots.size() - 1), lists, direction);
            if (lists.isEmpty()) {
                direction = -direction;
            }
            for (View list : lists) {
                list.scrollBy(0, direction * Math.max(1, list.getHeight() / 2));
            }
            // as a user looks a moment at what scrolled in, the app binds it (some parts in the background)
            for (int i = 0; i < 10 && view(name) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        if (view(name) == null) {
            throw new AssertionError("no view shows '" + name + "' after scrolling: " + texts());
        }
    }

    private static void collectScrollables(View view, List<View> lists, int direction) {
        if (!view.isShown()) {
            return;
        }
        if (view.canScrollVertically(direction)) {
            lists.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectScrollables(((ViewGroup) view).getChildAt(i), lists, direction);
            }
        }
    }

    /** Swipes across a view (left, right, up or down) and lets the app settle. */
    public AppDriver swipe(View view, String direction) throws Exception {
        drag(view, direction);
        settle();
        return this;
    }

    private static void drag(View view, String direction) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float dx = direction.equals("left") ? -0.8f * view.getWidth() : direction.equals("right") ? 0.8f * view.getWidth() : 0;
        float dy = direction.equals("up") ? -0.8f * view.getHeight() : direction.equals("down") ? 0.8f * view.getHeight() : 0;
        long down = android.os.SystemClock.uptimeMillis();
        int steps = 10;
        touch(view, down, android.view.MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(view, down, android.view.MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(view, down, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** A finger's touch event (a gesture that began at down) on the view, at (x, y) in its coordinates. */
    private static void touch(View view, long down, int action, float x, float y) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Stops a screen; as the system does, its window no longer shows. */
    private static void stop(Screen screen) {
        screen.controller.pause().stop();
        screen.mStopped = true;
        screen.activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    private static void resume(Screen screen) {
        screen.activity().getWindow().getDecorView().setVisibility(View.VISIBLE);
        // restart() starts the activity too (performRestart), as the system does: one onStart, not two
        screen.controller.restart().resume();
        screen.mStopped = false;
    }

    private static void destroy(Screen screen) {
        try {
            // a stopped screen is only destroyed: pausing and stopping it twice would upset the app's
            // process lifecycle, which counts the started and resumed activities
            if (!screen.mStopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
        } catch (RuntimeException e) {
            System.out.println("--- " + screen.activity().getClass().getSimpleName() + " ended: " + e);
        }
    }

    /** The windows on screen, bottom to top: the activity, then its dialogs and pop-ups. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        for (View view : new ArrayList<>((List<View>) views.get(instance))) {
            if (view.getVisibility() == View.VISIBLE && view.isAttachedToWindow()) {
                shown.add(view);
            }
        }
        // the activities' windows lie under their dialogs and pop-ups, whatever order they were added in
        shown.sort(java.util.Comparator.comparingInt(view -> view.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                ? 0 : 1));
        return shown;
    }

    /** The top-most view showing a text, a hint or an id of that name. */
    private static View find(String name, boolean hintsAndIds) throws Exception {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), name, hintsAndIds);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String name, boolean hintsAndIds) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), name, hintsAndIds);
                if (found != null) {
                    return found;
                }
            }
        }
        if (name.equals(idName(view))) {
            return view;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (!hintsAndIds && name.equalsIgnoreCase(String.valueOf(text.getText()).trim())) {
                return view;
            }
            if (hintsAndIds && text.getHint() != null && name.equalsIgnoreCase(text.getHint().toString().trim())) {
                return view;
            }
        }
        CharSequence description = view.getContentDescription();
        return description != null && name.equalsIgnoreCase(description.toString()) ? view : null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints the visible texts of each window and writes a PNG of the screen. */
    private void show(String step) throws Exception {
        List<View> roots = windows();
        String title = mTask.isEmpty() ? "(no activity)" : mTask.peek().activity().getClass().getSimpleName();
        if (mVerbose) {
            System.out.println("=== screen: " + title);
            for (View root : roots) {
                printTexts(root, "  ");
            }
        }
        if (roots.isEmpty()) {
            return;
        }
        View base = roots.get(0);
        int width = Math.max(1, base.getWidth());
        int height = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int save = canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File(mOut, String.format("%02d-%s.png", mShot++, title));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (mVerbose) {
            System.out.println("  png: " + file);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if (shown.length() == 0 && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                        + ": " + shown);
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** A device ends the process on Runtime.exit; here that ends the steps' current call instead. */
    @SuppressWarnings("removal")
    private static void trapProcessExit() {
        try {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    if (isAppThread()) {
                        sExitRequested = true;
                        throw new ProcessExit();
                    }
                }
            });
        } catch (UnsupportedOperationException e) {
            System.out.println("--- no security manager: Runtime.exit would end the run");
        }
    }

    private static boolean isAppThread() {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("com.sap.content2go.app.")) {
                return true;
            }
        }
        return false;
    }
}
