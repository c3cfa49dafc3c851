/*
 * Hosts an H5 game page in a WebView and serves the page's resources locally where it can.
 * initialize builds the WebView once, loads the page and wraps it in a FrameLayout that the host
 * fetches with getRootFrameLayout. Requests under the page's folder are answered from a preload
 * directory first, then from bundled assets under game/, then through an OkHttp client with a disk
 * cache. The page calls native code through the bridge object's call, which looks up callbacks in
 * the map the host fills with setExternalInterface and runs them on the UI thread. Native code
 * calls the page through callExternalInterface, which builds a script call. resume, pause and
 * exitGame act only while a WebView exists.
 */
package com.rallalor.egretwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Egret Engine H5 游戏播放器。
 */
public class EgretWebViewPlayer {

    public static final String EGRET_STATE_ENGINE_STARTED = "starting"; //开始加载引擎
    public static final String EGRET_STATE_ENGINE_RUNNING = "running"; //引擎运行中

    /**
     * Key of the JSON object built by sendEngineState, e.g. {"state":"starting"}.
     */
    public static final String EGRET_APP_STATE = "state"; //state事件
    public static final String EGRET_APP_ERROR = "error"; //error事件
    public static final String EGRET_ERROR_LOAD_FAILED = "load"; //加载失败
    public static final String EGRET_ERROR_JS_CORRUPTED = "stopRunning"; //js已损坏, 需要重启游戏。

    private final String TAG = "EgretWebViewPlayer";
    /**
     * Filled in by the host after construction; preloadPath is read on every intercepted request,
     * so it should be set before the page starts loading.
     */
    public final EgretWebViewConfig config = new EgretWebViewConfig();
    private final Activity context;

    private final ExternalInterface externalInterface;
    /**
     * The same map instance is shared with ExternalInterface, so callbacks added later via
     * setExternalInterface are visible to page calls. It is concurrent, because the host adds
     * callbacks on the UI thread while page scripts look them up on the bridge thread.
     */
    private final Map<String, NativePlayerCallback> externalCallbacks = new ConcurrentHashMap<>();
    /**
     * Source of native.js, read once when the WebView is built and injected after each page
     * finishes; it stays empty if the asset can't be read.
     */
    private String nativeJsScript = "";
    /**
     * Page URL without its last path segment; a request URL containing it counts as part of the
     * game and may be served locally.
     */
    private String originUrl = "";
    private WebView webView;
    private OkHttpClient okHttpClient;
    private FrameLayout rootFrameLayout;
    /**
     * Guards initialize so that only the first call builds a WebView.
     */
    private boolean isInited;

    public EgretWebViewPlayer(Activity context) {
        this.context = context;
        externalInterface = new ExternalInterface(context, externalCallbacks);
    }

    /**
     * Returns true in every case; repeat calls leave the existing WebView and URL unchanged.
     */
    public boolean initialize(String url) {
        if (isInited) {
            return true;
        }
        doInit(url);
        isInited = true;
        return true;
    }

    private void doInit(String url) {
        originUrl = url.substring(0, url.lastIndexOf("/"));
        // Built before loadUrl so the bridge, script and client are all in place when the first
        // request is made.
        webView = createWebView();
        webView.loadUrl(url);
        rootFrameLayout = createRootFrameLayout();
        rootFrameLayout.addView(webView);
        controlKeyboardLayout(rootFrameLayout, webView);
        // Keeps the keyboard hidden until an input asks for it, and pans rather than resizes the
        // window when it shows.
        context.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Hidden height seen by the previous layout pass, compared with the next one to spot the
     * keyboard opening or closing.
     */
    private int lastHiddenHeight = 0;

    /**
     * 监听键盘弹出，聚焦输入框时调整webView布局
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                // Height of the window hidden below the visible frame; e.g. a 2000 px root view
                // with a visible bottom of 1200 gives 800.
                int hiddenHeight = root.getRootView().getHeight() - visibleFrame.bottom;
                // Only a change of more than 200 px acts, so small layout changes don't move the
                // view; the new value is still recorded below either way.
                if (Math.abs(hiddenHeight - lastHiddenHeight) > 200) {
                    if (hiddenHeight > 200) {
                        int[] location = new int[2];
                        scrollToView.getLocationInWindow(location);
                        // Scrolls by how far the view's bottom lies below the visible area: a
                        // bottom at 2000 with a visible bottom of 1200 scrolls 800. A view already
                        // above the keyboard gives a negative value, which is clamped to 0.
                        int scrollY = (location[1] + scrollToView.getHeight()) - visibleFrame.bottom;
                        scrollY = scrollY < 0 ? 0 : scrollY;
                        root.scrollTo(0, scrollY);
                    } else {
                        // A hidden height of 200 px or less means the keyboard closed, so the root
                        // returns to its unscrolled position.
                        root.scrollTo(0, 0);
                    }
                }
                lastHiddenHeight = hiddenHeight;
            }
        });
    }


    /**
     * 创建WebView的根容器
     */
    private FrameLayout createRootFrameLayout() {
        FrameLayout rootFrameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootFrameLayout.setLayoutParams(rootParams);
        return rootFrameLayout;
    }

    private WebView createWebView() {
        WebView webView = new WebView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        setWebSettings(webView);
        // The bridge is added before any page loads, so the page sees __NativeExternalInterface on
        // its first load.
        initJsRuntime(webView);
        setWebViewClient(webView);
        return webView;
    }

    private void setWebSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        //调整到适合webview大小
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        //缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        //透明度
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setWebViewClient(WebView webView) {
        // The client is built here, before any request can reach shouldInterceptRequest.
        initHttpClient();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "onPageStarted: " + url);
                // Reaches the host only if a callback is registered under @onState.
                sendEngineState(EGRET_STATE_ENGINE_STARTED);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                // Runs the bundled native.js in every finished page; the script is empty if the
                // asset could not be read.
                view.evaluateJavascript("javascript:" + nativeJsScript, null);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // Called off the UI thread, so the blocking file, asset and network reads below may
            // run here; the first source that yields a response wins.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Map<String, String> headers = request.getRequestHeaders();
                String url = request.getUrl().toString();
                // The extension is lower-case and empty when the URL has none; the MIME type may
                // then be null.
                String ext = MimeTypeMapUtils.getFileExtensionFromUrl(url);
                String mimeType = MimeTypeMapUtils.getMimeTypeFromExtension(ext);
                // Returning null lets the WebView load HTML pages, anything outside originUrl, and
                // any request other than GET (whose body isn't given here), by itself.
                if (TextUtils.isEmpty(url) || ext.contains("html") || !url.contains(originUrl)
                        || !"GET".equalsIgnoreCase(request.getMethod())) {
                    return null;
                }

                //优先读预加载目录
                WebResourceResponse response = loadFromPreloadDir(url, mimeType);
                if (response != null) {
                    return response;
                }

                //次级读assets
                response = loadFromAssets(url, mimeType);
                if (response != null) {
                    return response;
                }

                return requestByHttp(url, mimeType, headers);
            }
        });
    }

    private void initHttpClient() {
        // A folder of its own: the cache deletes every file in its folder when it is cleared.
        File cacheDir = new File(context.getFilesDir(), "http_cache");
        // Sets a 2 GiB limit; the 2L makes the product a long, since 2 * 1024 * 1024 * 1024 in int
        // arithmetic overflows to a negative number.
        long cacheSize = 2L * 1024 * 1024 * 1024;
        Cache cache = new Cache(cacheDir, cacheSize);
        okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();
    }

    private WebResourceResponse requestByHttp(String url, String mimeType, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        // Headers from the WebView request are copied so the server receives the same request the
        // page made.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        Request request = builder.build();
        try {
            // Blocking call; a network failure lands in the catch and returns null, so the WebView
            // loads the URL itself.
            Response response = okHttpClient.newCall(request).execute();
            WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, "", response.body().byteStream());
            // An error status reaches the page as such, not as a loaded resource.
            if (response.code() >= 400) {
                // The reason phrase must not be empty or this call throws, hence the Error
                // fallback.
                resourceResponse.setStatusCodeAndReasonPhrase(response.code(),
                        TextUtils.isEmpty(response.message()) ? "Error" : response.message());
            }
            return resourceResponse;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private WebResourceResponse loadFromPreloadDir(String url, String mimeType) {
        // Only existence is checked before the file is streamed as the response.
        File preloadFile = getPreloadFileByUrl(url);
        if (!preloadFile.exists()) {
            return null;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(preloadFile);
            return new WebResourceResponse(mimeType, "", fileInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private WebResourceResponse loadFromAssets(String url, String mimeType) {
        String localUrl = "game" + url.substring(originUrl.length());
        try {
            InputStream stream = context.getAssets().open(localUrl);
            return new WebResourceResponse(mimeType, "", stream);
        } catch (IOException e) {
            return null;
        }
    }

    private File getPreloadFileByUrl(String url) {
        int index = url.lastIndexOf('/') + 1;
        String baseUrl = url.substring(0, index);
        String fileName = url.substring(index);
        String keyDirName = baseUrl.replaceFirst("://", "/").replace(":", "#0A");
        String dirPath = config.preloadPath + "/" + keyDirName;
        return new File(dirPath, fileName);
    }

    /**
     * Wraps the state as JSON and invokes the bridge directly, the same route a page call takes,
     * so the callback runs on the UI thread.
     */
    private void sendEngineState(String state) {
        try {
            JSONObject wrapData = new JSONObject();
            wrapData.put(EGRET_APP_STATE, state);
            externalInterface.call("@onState", wrapData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initJsRuntime(WebView webView) {
        webView.addJavascriptInterface(externalInterface, "__NativeExternalInterface");
        nativeJsScript = readNativeJs();
    }

    private String readNativeJs() {
        String jsScript = "";
        // Reads the whole asset in one pass into a buffer sized by available(), and decodes it
        // with the platform default charset.
        try (InputStream inputStream = context.getResources().getAssets().open("egret/native.js")) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            jsScript = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsScript;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    /**
     * Does nothing before initialize or after exitGame; otherwise the script is built and run
     * later on the UI thread.
     */
    public void callExternalInterface(final String funcName, final String params) {
        if (webView == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 转义，防止参数破坏拼接的脚本
                String safeFuncName = funcName == null ? null
                        : funcName.replace("\\", "\\\\").replace("'", "\\'");
                String script = "javascript:__nativeCallJs('" + safeFuncName + "'";
                if (params != null) {
                    // Params go into a template literal, so backtick and $ are escaped too, the
                    // latter to stop ${...} being evaluated; e.g. a`b becomes a\`b. Without params
                    // the function gets only the name.
                    String safeParams = params.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
                    script += ", `" + safeParams + "`";
                }
                script += ")";
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Replaces any callback already under the key; a null key or callback makes ConcurrentHashMap
     * throw.
     */
    public void setExternalInterface(String key, NativePlayerCallback callback) {
        externalCallbacks.put(key, callback);
    }

    public void exitGame() {
        if (webView == null) {
            return;
        }
        // Loads an empty page first so the running game stops before the WebView is detached and
        // destroyed.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory();
        rootFrameLayout.removeView(webView);
        webView.destroy();
        // Cleared so that exitGame, resume, pause and callExternalInterface return early from now
        // on.
        webView = null;
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public String getRuntimeVersion() {
        return "1.0.0";
    }

    /**
     * 用于支持H5调用Native的接口
     */
    private static class ExternalInterface {
        private final Activity context;
        private final Map<String, NativePlayerCallback> externalCallbacks;

        public ExternalInterface(Activity context, Map<String, NativePlayerCallback> externalCallbacks) {
            this.context = context;
            this.externalCallbacks = externalCallbacks;
        }

        /**
         * Runs on the WebView's bridge thread, so the callback is posted to the UI thread; true
         * means it was found and queued, not that it has run.
         */
        @JavascriptInterface
        public boolean call(final String key, final String params) {
            // An unknown or empty key returns false, so the page can tell whether native code
            // handles a name.
            if (TextUtils.isEmpty(key) || !externalCallbacks.containsKey(key)) {
                return false;
            }
            final NativePlayerCallback callback = externalCallbacks.get(key);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.callback(params);
                }
            });
            return true;
        }

        /**
         * Lets the page call with a key only; the callback then receives null.
         */
        @JavascriptInterface
        public boolean call(String key) {
            return call(key, null);
        }
    }

    /**
     * Egret引擎启动配置。
     */
    public static class EgretWebViewConfig {
        public boolean enableGLBatch;
        public boolean disableNativeRender;
        public boolean clearCache;
        public String cachePath;
        /**
         * Root of the directory tree searched first for game resources, laid out as
         * getPreloadFileByUrl builds paths.
         */
        public String preloadPath;
        public long loadingTimeout;

        public boolean showFPS;
        public int fpsLogTime;
        public boolean immersiveMode;
        public boolean transparentGameView;
        public boolean useCutout;
    }
}
