// Stand-in for the device's WebView engine, which Robolectric does not run: plays the browser for the app's own
// file:// pages. The page's <script> runs in Rhino on one thread per WebView, with a small DOM (jsoup) and the
// objects that the app adds with addJavascriptInterface; the page shows as plain child views of the WebView.
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Selector;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    private static final Logger sLogger = LoggerFactory.getLogger(WebViewStandIn.class);

    /** The browser's own style sheet: what the pages' style sheets build on. */
    private static final String USER_AGENT_CSS = "body { margin: 8px; font-size: 16px; color: #000000; }"
            + " h1 { font-size: 32px; font-weight: bold; margin: 21px 0; }"
            + " h2 { font-size: 24px; font-weight: bold; margin: 20px 0; } th { font-weight: bold; }"
            + " p { margin: 16px 0; }";

    /** XMLHttpRequest over the page's reader (file URLs, synchronous: what the pages use). */
    private static final String PRELUDE = "function XMLHttpRequest() { this.readyState = 0; this.status = 0;"
            + " this.responseText = ''; }\n"
            + "XMLHttpRequest.prototype.open = function (method, url) { this.url = String(url); this.readyState = 1; };\n"
            + "XMLHttpRequest.prototype.send = function () {\n"
            + "  var text = __readUrl(this.url);\n"
            + "  if (text === null) { throw new Error('NetworkError: failed to load ' + this.url); }\n"
            + "  this.status = 200; this.responseText = text; this.readyState = 4;\n"
            + "  if (typeof this.onload === 'function') { this.onload(); }\n"
            + "};\n";

    /**
     * Only these tags count as inline text; an element with any other child is laid out as a block
     * container.
     */
    private static final List<String> INLINE_TAGS = List.of("span", "b", "strong", "i", "em", "a", "br", "small",
            "code", "sub", "sup");
    private static final List<String> UNSHOWN_TAGS = List.of("head", "script", "style", "meta", "title", "link",
            "template");
    /**
     * Only these four properties inherit; CSS also inherits others, such as font-family and
     * line-height.
     */
    private static final List<String> INHERITED = List.of("color", "font-size", "font-weight", "text-align");

    private final Map<String, Object> mInterfaces = new LinkedHashMap<>();
    private Page mPage;
    private int mBaseColor = Color.WHITE;

    /**
     * The WebView APK's support-library glue (org.chromium.support_lib_glue, beside this class) loads with the app.
     */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // The class loader given is the one that loaded this class, not that of a separately
        // installed WebView package as on a device.
        return WebViewStandIn.class.getClassLoader();
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        stopPage();
        if (url != null && url.startsWith("file://")) {
            mPage = new Page((WebView) realViewGroup, url, new LinkedHashMap<>(mInterfaces), this::getWebChromeClient);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (mPage != null) {
            mPage.evaluate(script, resultCallback);
        } else if (resultCallback != null) {
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue("null"));
        }
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        mInterfaces.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        mInterfaces.remove(name);
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        stopPage();
    }

    @Implementation
    protected void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mBaseColor = color;
    }

    /** A page is drawn on the WebView's base colour (white unless the app set one). */
    @Implementation
    protected void onDraw(Canvas canvas) {
        // Only the base colour is drawn; the page's content appears as child views, not as pixels
        // this view draws itself as the real WebView does.
        canvas.drawColor(mBaseColor);
    }

    /**
     * The page's full height at its width: the given width, or with none the view's width or else the
     * screen's, as a browser lays out a page.
     */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from the tallest visible child view, not from a browser engine's layout
        // of the page.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = contentWidth(realViewGroup);
        }
        int height = 0;
        for (int i = 0; i < realViewGroup.getChildCount(); i++) {
            View child = realViewGroup.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        try {
            Method set = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
            set.setAccessible(true);
            set.invoke(realViewGroup, width, height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view takes its frame, which the engine would otherwise do. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, realViewGroup).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    private interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private static int contentWidth(View webView) {
        return webView.getWidth() > 0 ? webView.getWidth() : webView.getResources().getDisplayMetrics().widthPixels;
    }

    private void stopPage() {
        if (mPage != null) {
            mPage.close();
            mPage = null;
        }
    }

    /** One loaded page: its DOM and script scope, the thread that runs its JavaScript, and the views it shows. */
    private static final class Page {
        private final WebView mWebView;
        private final String mUrl;
        private final Map<String, Object> mInterfaces;
        private final Supplier<WebChromeClient> mChromeClient;
        private final AssetManager mAssets;
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final ThreadPoolExecutor mThread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "WebView JavaScript");
                    thread.setDaemon(true);
                    return thread;
                });
        private volatile boolean mClosed;
        /** The page's height in CSS pixels, as the last frame laid it out. */
        private volatile int mScrollHeight;
        private View mRoot;
        // the page's thread only
        private Document mDocument;
        private ScriptableObject mScope;
        private final List<Rule> mRules = new ArrayList<>();
        private final Map<Element, ElementNode> mNodes = new IdentityHashMap<>();
        private final List<Function> mLoadListeners = new ArrayList<>();
        private final List<Function> mFrameCallbacks = new ArrayList<>();
        private boolean mDirty;

        Page(WebView webView, String url, Map<String, Object> interfaces, Supplier<WebChromeClient> chromeClient) {
            mWebView = webView;
            mUrl = url;
            mInterfaces = interfaces;
            mChromeClient = chromeClient;
            // the thread ends while the page idles, and comes back for its next task
            mThread.allowCoreThreadTimeOut(true);
            mAssets = webView.getContext().getAssets();
            run(this::load);
        }

        void close() {
            mClosed = true;
            mThread.shutdownNow();
            if (mRoot != null) {
                mWebView.removeView(mRoot);
                mRoot = null;
            }
        }

        /** Runs a task on the page's thread, then shows what it changed. */
        private void run(PageTask task) {
            if (mClosed) {
                return;
            }
            mThread.execute(() -> {
                if (mClosed) {
                    return;
                }
                Context cx = Context.enter();
                try {
                    cx.setOptimizationLevel(-1);
                    cx.setLanguageVersion(Context.VERSION_ES6);
                    task.run(cx);
                } catch (RhinoException e) {
                    report(e);
                } catch (RuntimeException e) {
                    sLogger.error("Error in {}", mUrl, e);
                } finally {
                    Context.exit();
                }
                flush();
            });
        }

        private void load(Context cx) {
            String html = read(mUrl);
            if (html == null) {
                sLogger.error("Cannot load {}", mUrl);
                return;
            }
            mDocument = Jsoup.parse(html, mUrl);
            mRules.addAll(Rule.parse(USER_AGENT_CSS));
            for (Element style : mDocument.select("style")) {
                mRules.addAll(Rule.parse(style.data()));
            }
            // The scope has only Rhino's standard objects plus what is put below, so there are no
            // timers such as setTimeout, and the document offers only getElementById and body.
            mScope = cx.initSafeStandardObjects();
            mScope.put("window", mScope, mScope);
            mScope.put("addEventListener", mScope, new LambdaFunction(mScope, "addEventListener", 2,
                    (c, scope, thisObj, args) -> {
                        // Only the window's load event is kept; listeners for any other event are
                        // dropped without error.
                        if ("load".equals(Context.toString(args[0])) && args[1] instanceof Function) {
                            mLoadListeners.add((Function) args[1]);
                        }
                        return Undefined.instance;
                    }));
            mScope.put("requestAnimationFrame", mScope, new LambdaFunction(mScope, "requestAnimationFrame", 1,
                    (c, scope, thisObj, args) -> {
                        // The number returned is the count of pending callbacks, not an id; no
                        // cancelAnimationFrame is defined.
                        mFrameCallbacks.add((Function) args[0]);
                        return mFrameCallbacks.size();
                    }));
            // The prelude's XMLHttpRequest reads through this: it works synchronously and only for
            // file URLs, and a failed read makes send throw instead of setting an error status.
            mScope.put("__readUrl", mScope, new LambdaFunction(mScope, "__readUrl", 1,
                    (c, scope, thisObj, args) -> read(Context.toString(args[0]))));
            Scriptable document = cx.newObject(mScope);
            document.put("getElementById", document, new LambdaFunction(mScope, "getElementById", 1,
                    (c, scope, thisObj, args) -> node(mDocument.getElementById(Context.toString(args[0])))));
            document.put("body", document, node(mDocument.body()));
            mScope.put("document", mScope, document);
            for (Map.Entry<String, Object> bridge : mInterfaces.entrySet()) {
                mScope.put(bridge.getKey(), mScope, new JavaObject(mScope, bridge.getValue()));
            }
            cx.evaluateString(mScope, PRELUDE, "prelude", 1, null);
            mDirty = true;
            // Each script's inline text is run; a script with a src attribute has no text, so its
            // file is never fetched as a browser would.
            for (Element script : mDocument.select("script")) {
                call(cx, () -> cx.evaluateString(mScope, script.data(), mUrl, 1, null));
            }
            for (Function listener : new ArrayList<>(mLoadListeners)) {
                call(cx, () -> listener.call(cx, mScope, mScope, new Object[] {event(cx, "load", mScope)}));
            }
        }

        void evaluate(String script, ValueCallback<String> callback) {
            run(cx -> {
                Object result = null;
                try {
                    result = cx.evaluateString(mScope, script, "evaluateJavascript", 1, null);
                } finally {
                    String json = json(cx, result);
                    if (callback != null) {
                        mMain.post(() -> callback.onReceiveValue(json));
                    }
                }
            });
        }

        private String json(Context cx, Object value) {
            if (value == null || value instanceof Undefined || value instanceof Function) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, mScope, value, null, null);
            return json instanceof String ? (String) json : "null";
        }

        /** Runs one script or handler; an error in it ends only it, as in a browser. */
        private void call(Context cx, Runnable code) {
            try {
                code.run();
            } catch (RhinoException e) {
                report(e);
            }
        }

        /** An uncaught error goes to the page's console: the log and the app's WebChromeClient. */
        private void report(RhinoException e) {
            sLogger.error("Uncaught error in {}: {}\n{}", mUrl, e.details(), e.getScriptStackTrace());
            String message = "Uncaught " + e.details();
            mMain.post(() -> {
                WebChromeClient client = mChromeClient.get();
                if (!mClosed && client != null) {
                    client.onConsoleMessage(new ConsoleMessage(message, mUrl, e.lineNumber(),
                            ConsoleMessage.MessageLevel.ERROR));
                }
            });
        }

        private Scriptable event(Context cx, String type, Scriptable target) {
            Scriptable event = cx.newObject(mScope);
            event.put("type", event, type);
            event.put("target", event, target);
            event.put("preventDefault", event, new LambdaFunction(mScope, "preventDefault", 0,
                    (c, scope, thisObj, args) -> Undefined.instance));
            return event;
        }

        private Object node(Element element) {
            if (element == null) {
                return null;
            }
            return mNodes.computeIfAbsent(element, e -> new ElementNode(this, e, mScope));
        }

        /** Reads a file URL: the app's assets under /android_asset/, else the file system. */
        private String read(String url) {
            if (!url.startsWith("file://")) {
                return null;
            }
            String path = url.substring("file://".length()).replaceAll("[?#].*$", "");
            path = Uri.decode(path);
            try (InputStream in = path.startsWith("/android_asset/")
                    ? mAssets.open(path.substring("/android_asset/".length())) : new FileInputStream(path)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }

        /** After each task: the views show the changed page, then the frame callbacks run. */
        private void flush() {
            if (mClosed || mDocument == null) {
                return;
            }
            if (mDirty) {
                mDirty = false;
                Box body = box(mDocument.body(), Style.root());
                mMain.post(() -> show(body));
            }
            if (!mFrameCallbacks.isEmpty()) {
                List<Function> callbacks = new ArrayList<>(mFrameCallbacks);
                mFrameCallbacks.clear();
                // Frame callbacks run after a task rather than at display frames, and their time
                // argument is System.nanoTime in milliseconds, not time since the page started.
                mMain.post(() -> {
                    if (mClosed) {
                        return;
                    }
                    mScrollHeight = measureHeight();
                    run(cx -> {
                        for (Function callback : callbacks) {
                            call(cx, () -> callback.call(cx, mScope, mScope,
                                    new Object[] {(double) System.nanoTime() / 1e6}));
                        }
                    });
                });
            }
        }

        void input(ElementNode node, String value) {
            run(cx -> node.mValue = value);
        }

        void check(ElementNode node, boolean checked) {
            run(cx -> node.mChecked = checked);
        }

        void click(ElementNode node) {
            run(cx -> {
                if (node.mOnClick != null) {
                    call(cx, () -> node.mOnClick.call(cx, mScope, node, new Object[] {event(cx, "click", node)}));
                }
            });
        }

        // ---- what the page shows (page's thread) ----

        private Box box(Element element, Style parent) {
            String tag = element.normalName();
            if (UNSHOWN_TAGS.contains(tag)) {
                return null;
            }
            Style style = parent.child(element, mRules);
            if ("none".equals(style.get("display")) || element.hasAttr("hidden")) {
                return null;
            }
            Box box = new Box(style);
            switch (tag) {
                case "img": {
                    String src = element.attr("src");
                    // Only data: URLs show as images; an img with any other source shows nothing.
                    if (!src.startsWith("data:") || !src.contains(",")) {
                        return null;
                    }
                    box.mKind = Box.IMAGE;
                    box.mImage = Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1));
                    return box;
                }
                case "input": {
                    ElementNode node = (ElementNode) node(element);
                    String type = node.type();
                    if ("hidden".equals(type)) {
                        return null;
                    }
                    box.mNode = node;
                    if ("checkbox".equals(type)) {
                        box.mKind = Box.CHECK;
                        box.mChecked = node.checked();
                        return box;
                    }
                    box.mKind = Box.FIELD;
                    box.mText = node.value();
                    box.mHint = label(element);
                    box.mMaxLength = parseInt(element.attr("maxlength"));
                    box.mInputType = inputType(type, element.attr("step"));
                    return box;
                }
                case "button":
                    box.mKind = Box.BUTTON;
                    box.mNode = (ElementNode) node(element);
                    box.mText = element.text();
                    return box;
                case "tr":
                    box.mKind = Box.ROW;
                    for (Element cell : element.children()) {
                        Box cellBox = box(cell, style);
                        if (cellBox != null) {
                            box.mChildren.add(cellBox);
                        }
                    }
                    return box;
                default:
            }
            boolean textOnly = true;
            for (Element child : element.children()) {
                textOnly &= INLINE_TAGS.contains(child.normalName());
            }
            if (textOnly) {
                box.mText = element.text();
                if (box.mText.isEmpty() && style.px("min-height") <= 0) {
                    return null;
                }
                return box;
            }
            box.mKind = Box.CONTAINER;
            boolean inline = true;
            for (Node child : element.childNodes()) {
                Box childBox = null;
                if (child instanceof TextNode && !((TextNode) child).isBlank()) {
                    childBox = new Box(style.inherited());
                    childBox.mText = ((TextNode) child).text().trim();
                } else if (child instanceof Element) {
                    childBox = box((Element) child, style);
                }
                if (childBox != null) {
                    inline &= childBox.mKind == Box.BUTTON;
                    box.mChildren.add(childBox);
                }
            }
            box.mInline = inline && !box.mChildren.isEmpty();
            return box;
        }

        /** The text of the input's label: one that names it, or one around it. */
        private String label(Element input) {
            for (Element label : mDocument.getElementsByTag("label")) {
                if (!input.id().isEmpty() && input.id().equals(label.attr("for"))) {
                    return label.text();
                }
            }
            for (Element parent : input.parents()) {
                if (parent.normalName().equals("label")) {
                    return parent.ownText();
                }
            }
            return input.attr("placeholder");
        }

        private static int inputType(String type, String step) {
            switch (type) {
                case "number":
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | (step.equals("any") ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
                case "date":
                    return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
                case "time":
                    return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
                case "email":
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                case "password":
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                default:
                    return InputType.TYPE_CLASS_TEXT;
            }
        }

        // ---- the views (main thread) ----

        private void show(Box body) {
            if (mClosed) {
                return;
            }
            if (mRoot != null) {
                mWebView.removeView(mRoot);
            }
            mRoot = view(body);
            // the body's margin shows as its padding: the root view fills the page
            mRoot.setPadding(mRoot.getPaddingLeft() + dp(body.mMargin[3]), mRoot.getPaddingTop() + dp(body.mMargin[0]),
                    mRoot.getPaddingRight() + dp(body.mMargin[1]), mRoot.getPaddingBottom() + dp(body.mMargin[2]));
            mWebView.addView(mRoot, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        }

        private int measureHeight() {
            if (mRoot == null) {
                return 0;
            }
            mRoot.measure(View.MeasureSpec.makeMeasureSpec(contentWidth(mWebView), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return Math.round(mRoot.getMeasuredHeight() / mWebView.getResources().getDisplayMetrics().density);
        }

        private int dp(float cssPixels) {
            return Math.round(cssPixels * mWebView.getResources().getDisplayMetrics().density);
        }

        private View view(Box box) {
            android.content.Context context = mWebView.getContext();
            View view;
            switch (box.mKind) {
                case Box.IMAGE: {
                    ImageView image = new ImageView(context);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(box.mImage, 0, box.mImage.length);
                    if (bitmap != null) {
                        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                        image.setImageBitmap(bitmap);
                    }
                    image.setAdjustViewBounds(true);
                    image.setScaleType(ImageView.ScaleType.FIT_START);
                    view = image;
                    break;
                }
                case Box.FIELD: {
                    EditText field = new EditText(context);
                    field.setSingleLine(true);
                    field.setInputType(box.mInputType);
                    if (box.mMaxLength > 0) {
                        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(box.mMaxLength)});
                    }
                    field.setHint(box.mHint);
                    field.setText(box.mText);
                    ElementNode node = box.mNode;
                    field.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                        @Override public void afterTextChanged(Editable s) {
                            input(node, s.toString());
                        }
                    });
                    view = text(field, box);
                    break;
                }
                case Box.CHECK: {
                    CheckBox check = new CheckBox(context);
                    check.setChecked(box.mChecked);
                    ElementNode node = box.mNode;
                    check.setOnCheckedChangeListener((button, checked) -> check(node, checked));
                    view = check;
                    break;
                }
                case Box.BUTTON: {
                    Button button = new Button(context);
                    button.setAllCaps(false);
                    button.setText(box.mText);
                    ElementNode node = box.mNode;
                    button.setOnClickListener(v -> click(node));
                    view = text(button, box);
                    break;
                }
                case Box.ROW:
                case Box.CONTAINER: {
                    LinearLayout layout = new LinearLayout(context);
                    boolean row = box.mKind == Box.ROW || box.mInline;
                    layout.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                    layout.setGravity(box.mStyle.gravity());
                    float shared = 100;
                    int unsized = 0;
                    for (Box child : box.mChildren) {
                        float percent = child.mStyle.percent("width");
                        shared -= percent;
                        unsized += percent > 0 ? 0 : 1;
                    }
                    for (Box child : box.mChildren) {
                        LinearLayout.LayoutParams params;
                        if (box.mKind == Box.ROW) {
                            float percent = child.mStyle.percent("width");
                            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    percent > 0 ? percent : Math.max(shared, 0) / Math.max(unsized, 1));
                        } else {
                            params = new LinearLayout.LayoutParams(row ? ViewGroup.LayoutParams.WRAP_CONTENT
                                    : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        params.setMargins(dp(child.mMargin[3]), dp(child.mMargin[0]), dp(child.mMargin[1]),
                                dp(child.mMargin[2]));
                        layout.addView(view(child), params);
                    }
                    view = layout;
                    break;
                }
                default:
                    view = text(new TextView(context), box);
            }
            float[] padding = box.mStyle.sides("padding");
            if (padding != null) {
                view.setPadding(dp(padding[3]), dp(padding[0]), dp(padding[1]), dp(padding[2]));
            }
            Integer background = box.mStyle.color("background-color");
            if (background == null) {
                background = box.mStyle.color("background");
            }
            if (background != null) {
                view.setBackgroundColor(background);
            }
            view.setMinimumHeight(dp(box.mStyle.px("min-height")));
            return view;
        }

        private static TextView text(TextView view, Box box) {
            if (!(view instanceof EditText)) {
                view.setText(box.mText);
            }
            Integer color = box.mStyle.color("color");
            if (color != null) {
                view.setTextColor(color);
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, box.mStyle.px("font-size"));
            view.setTypeface(Typeface.DEFAULT, box.mStyle.bold() ? Typeface.BOLD : Typeface.NORMAL);
            if (!(view instanceof Button)) {
                view.setGravity(box.mStyle.gravity());
            }
            return view;
        }
    }

    private interface PageTask {
        void run(Context cx);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What one element shows: read on the page's thread, made a view on the main thread. */
    private static final class Box {
        static final int TEXT = 0;
        static final int CONTAINER = 1;
        static final int ROW = 2;
        static final int FIELD = 3;
        static final int CHECK = 4;
        static final int BUTTON = 5;
        static final int IMAGE = 6;

        final Style mStyle;
        final float[] mMargin;
        final List<Box> mChildren = new ArrayList<>();
        int mKind = TEXT;
        boolean mInline;
        String mText = "";
        String mHint = "";
        boolean mChecked;
        int mMaxLength;
        int mInputType;
        byte[] mImage;
        ElementNode mNode;

        Box(Style style) {
            mStyle = style;
            float[] margin = style.sides("margin");
            mMargin = margin != null ? margin : new float[4];
        }
    }

    /** One rule of a style sheet: its selector and declarations. */
    private static final class Rule {
        private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
        final String mSelector;
        final Map<String, String> mDeclarations;

        Rule(String selector, Map<String, String> declarations) {
            mSelector = selector;
            mDeclarations = declarations;
        }

        static List<Rule> parse(String css) {
            List<Rule> rules = new ArrayList<>();
            Matcher matcher = RULE.matcher(css.replaceAll("(?s)/\\*.*?\\*/", ""));
            while (matcher.find()) {
                rules.add(new Rule(matcher.group(1).trim(), declarations(matcher.group(2))));
            }
            return rules;
        }

        static Map<String, String> declarations(String text) {
            Map<String, String> declarations = new LinkedHashMap<>();
            for (String declaration : text.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    declarations.put(declaration.substring(0, colon).trim().toLowerCase(),
                            declaration.substring(colon + 1).replace("!important", "").trim());
                }
            }
            return declarations;
        }

        boolean matches(Element element) {
            try {
                return element.is(mSelector);
            } catch (Selector.SelectorParseException e) {
                return false;
            }
        }
    }

    /** An element's computed style: the inherited properties, then the matching rules in order, then its own. */
    private static final class Style {
        private final Map<String, String> mValues;

        private Style(Map<String, String> values) {
            mValues = values;
        }

        static Style root() {
            return new Style(new HashMap<>());
        }

        Style inherited() {
            Map<String, String> values = new HashMap<>();
            for (String name : INHERITED) {
                if (mValues.containsKey(name)) {
                    values.put(name, mValues.get(name));
                }
            }
            return new Style(values);
        }

        Style child(Element element, List<Rule> rules) {
            Style style = inherited();
            // Matching rules are applied in sheet order, so a later rule always wins regardless of
            // selector specificity, which CSS would weigh; <link> style sheets are never read.
            for (Rule rule : rules) {
                if (rule.matches(element)) {
                    style.mValues.putAll(rule.mDeclarations);
                }
            }
            style.mValues.putAll(Rule.declarations(element.attr("style")));
            return style;
        }

        String get(String name) {
            return mValues.get(name);
        }

        float px(String name) {
            String value = mValues.get(name);
            if (value == null) {
                return "font-size".equals(name) ? 16 : 0;
            }
            value = value.trim();
            try {
                if (value.endsWith("px")) {
                    return Float.parseFloat(value.substring(0, value.length() - 2));
                }
                if (value.endsWith("em")) {
                    // An em is always 16 px here, whatever the inherited font size, unlike CSS
                    // where it scales with it: 1.5em gives 24 even inside 32 px text.
                    return 16 * Float.parseFloat(value.substring(0, value.length() - 2));
                }
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        float percent(String name) {
            String value = mValues.get(name);
            if (value == null || !value.trim().endsWith("%")) {
                return 0;
            }
            try {
                return Float.parseFloat(value.trim().replace("%", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** Top, right, bottom, left of a box property (padding, margin) in CSS pixels, or null if unset. */
        float[] sides(String name) {
            String[] sideNames = {"-top", "-right", "-bottom", "-left"};
            float[] sides = null;
            String shorthand = mValues.get(name);
            if (shorthand != null) {
                String[] parts = shorthand.trim().split("\\s+");
                sides = new float[4];
                for (int i = 0; i < 4; i++) {
                    int index = parts.length == 1 ? 0 : parts.length == 2 ? i % 2 : parts.length == 3
                            ? (i == 3 ? 1 : i) : i;
                    sides[i] = new Style(Map.of("v", parts[Math.min(index, parts.length - 1)])).px("v");
                }
            }
            for (int i = 0; i < 4; i++) {
                if (mValues.containsKey(name + sideNames[i])) {
                    sides = sides != null ? sides : new float[4];
                    sides[i] = px(name + sideNames[i]);
                }
            }
            return sides;
        }

        Integer color(String name) {
            String value = mValues.get(name);
            if (value == null) {
                return null;
            }
            value = value.trim().split("\\s+")[0];
            if (value.equals("transparent")) {
                return Color.TRANSPARENT;
            }
            if (value.matches("#[0-9a-fA-F]{3}")) {
                value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
                        + value.charAt(3) + value.charAt(3);
            }
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        boolean bold() {
            String weight = mValues.getOrDefault("font-weight", "normal");
            return weight.equals("bold") || weight.equals("bolder") || parseInt(weight) >= 600;
        }

        int gravity() {
            switch (mValues.getOrDefault("text-align", "left")) {
                case "right":
                    return Gravity.END;
                case "center":
                    return Gravity.CENTER_HORIZONTAL;
                default:
                    return Gravity.START;
            }
        }
    }

    /** An element as the page's script sees it. */
    private static final class ElementNode extends ScriptableObject {
        private final Page mPage;
        private final Element mElement;
        String mValue;
        Boolean mChecked;
        Function mOnClick;

        ElementNode(Page page, Element element, Scriptable scope) {
            mPage = page;
            mElement = element;
            setParentScope(scope);
            setPrototype(ScriptableObject.getObjectPrototype(scope));
        }

        @Override
        public String getClassName() {
            return "HTMLElement";
        }

        String type() {
            String type = mElement.attr("type").toLowerCase();
            return type.isEmpty() ? "text" : type;
        }

        String value() {
            return mValue != null ? mValue : mElement.attr("value");
        }

        boolean checked() {
            return mChecked != null ? mChecked : mElement.hasAttr("checked");
        }

        @Override
        public Object get(String name, Scriptable start) {
            // Only these names act as DOM properties; any other name falls back to a plain script
            // property, so element methods such as addEventListener or appendChild do not exist.
            switch (name) {
                case "id":
                    return mElement.id();
                case "tagName":
                    return mElement.normalName().toUpperCase();
                case "innerHTML":
                    return mElement.html();
                case "textContent":
                    return mElement.wholeText();
                case "value":
                    return value();
                case "type":
                    return type();
                case "checked":
                    return checked();
                case "onclick":
                    return mOnClick;
                case "scrollHeight":
                    // scrollHeight is known only for body, in CSS pixels as the last frame
                    // measured it; every other element reports 0.
                    return mElement.normalName().equals("body") ? mPage.mScrollHeight : 0;
                default:
                    return super.get(name, start);
            }
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            switch (name) {
                case "innerHTML":
                    mElement.html(Context.toString(value));
                    break;
                case "textContent":
                    mElement.text(Context.toString(value));
                    break;
                case "value":
                    mValue = Context.toString(value);
                    break;
                case "checked":
                    mChecked = Context.toBoolean(value);
                    break;
                // Setting onclick does not redraw; the other DOM writes above mark the page so
                // that its views are rebuilt after the task.
                case "onclick":
                    mOnClick = value instanceof Function ? (Function) value : null;
                    return;
                default:
                    super.put(name, start, value);
                    return;
            }
            mPage.mDirty = true;
        }
    }

    /** An object that the app added with addJavascriptInterface: its @JavascriptInterface methods. */
    private static final class JavaObject extends ScriptableObject {
        private final Object mTarget;

        JavaObject(Scriptable scope, Object target) {
            mTarget = target;
            setParentScope(scope);
            setPrototype(ScriptableObject.getObjectPrototype(scope));
        }

        @Override
        public String getClassName() {
            return "JavaObject";
        }

        @Override
        public Object get(String name, Scriptable start) {
            for (Method method : mTarget.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return new LambdaFunction(getParentScope(), name, method.getParameterCount(),
                            (cx, scope, thisObj, args) -> invoke(name, args));
                }
            }
            return super.get(name, start);
        }

        private Object invoke(String name, Object[] args) {
            for (Method method : mTarget.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterCount() == args.length) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = convert(args[i], types[i]);
                    }
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(mTarget, values);
                        return method.getReturnType() == void.class ? Undefined.instance : result;
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        sLogger.error("Java exception in {}", name, e.getCause() != null ? e.getCause() : e);
                        throw ScriptRuntime.constructError("Error",
                                "Java exception was raised during method invocation");
                    }
                }
            }
            throw ScriptRuntime.constructError("Error", "Method not found: " + name);
        }

        private static Object convert(Object value, Class<?> type) {
            if (type == String.class) {
                return value == null ? null : Context.toString(value);
            }
            if (type == boolean.class) {
                return value instanceof Boolean && (Boolean) value;
            }
            if (type == int.class) {
                return (int) Context.toNumber(value);
            }
            if (type == long.class) {
                return (long) Context.toNumber(value);
            }
            if (type == double.class) {
                return Context.toNumber(value);
            }
            if (type == float.class) {
                return (float) Context.toNumber(value);
            }
            return value instanceof Undefined ? null : Context.jsToJava(value, type);
        }
    }
}
