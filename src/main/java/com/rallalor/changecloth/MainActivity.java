/*
 * Hosts a web-view game engine (EgretWebViewPlayer) and serves as the native bridge for the game
 * script running in it. Script calls arrive through the named interfaces registered in
 * setExternalInterfaces, and native results go back through callExternal, which calls
 * engine.callExternalInterface with a name and a single string payload. Startup runs onCreate,
 * then egretInit (GL check, engine config, interface registration), then checkDoEgretInitialize,
 * which loads the entry URL from UpdateManager once the network is up and then layers the launch
 * image over the engine view. When the engine reports its running state, handleStateEvent pushes
 * device and app data to the game and either boots the game or opens the user-protocol screen.
 * Hot-update checks and runs, file downloads and token checks run on new threads; hot-update and
 * download progress and login success reach the game through Handlers, while the static flags
 * shouldBootGame and shouldExitGame are read and cleared in onResume.
 */
package com.rallalor.changecloth;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.rallalor.egretwebview.EgretWebViewPlayer;
import com.rallalor.egretwebview.NativePlayerCallback;
import com.rallalor.permission.PermissionListener;
import com.rallalor.permission.PermissionUtil;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.talleno.sdk.XgSdk;
import com.talleno.sdk.ad.AdCallback;
import com.talleno.sdk.ad.AdChannel;
import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.XgLoginInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.interfaces.XgExitCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    private final String TAG = "MainActivity";
    /**
     * Created in egretInit before the GL check, so it is set for the whole activity life after
     * onCreate; every message to the game passes through it.
     */
    private EgretWebViewPlayer engine;

    /**
     * The decoded launch bitmap and its view exist only between showLoadingView and
     * hideLoadingView; hideLoadingView recycles the bitmap and sets both back to null.
     */
    private Bitmap launchScreenImage = null;
    private ImageView launchScreenImageView = null;
    /**
     * Set in initView to the engine's own root layout, so the launch image is added as a child
     * over the game view.
     */
    private FrameLayout rootLayout = null;

    public static final String EGRET_ERROR_JS_CORRUPTED = "stopRunning"; // JS脚本错误
    public static final String EGRET_ERROR_LOAD_FAILED = "load"; // 加载资源失败

    public static final String EGRET_APP_STATE = "state"; // 应用状态
    public static final String EGRET_APP_ERROR = "error"; // 应用错误信息

    /**
     * Compared in handleStateEvent against the "state" field; only the running state triggers any
     * work.
     */
    public static final String EGRET_STATE_ENGINE_STARTED = "starting"; // 引擎启动中
    public static final String EGRET_STATE_ENGINE_RUNNING = "running"; // JS脚本运行中

    /**
     * Icon id saved by the changeLauncherIconWhenExit interface and applied in
     * checkChangeIconWhenExit when the game exits; it is cleared only after a successful change.
     */
    private String exitIconName;

    /**
     * Built in a field initializer, before onCreate runs; it supplies the entry URL, the preload
     * paths, hot updates and file downloads, and onDestroy cancels its downloads.
     */
    private final UpdateManager updateManager = new UpdateManager(this);
    /**
     * Set only by the ad init callbacks in initAd; checkHasAd, showAd and the running-state
     * handler read it, so ads count as unavailable until ad init succeeds.
     */
    private boolean isAdInited = false;

    /**
     * onResume时是否启动游戏
     */
    public static boolean shouldBootGame;
    /**
     * onResume时是否退出游戏
     */
    public static boolean shouldExitGame;

    /**
     * The SDK gets its onCreate first. DeviceInfoUtils is set up before egretInit because
     * showLoadingView, reached through initView, reads its screen size and scale. The
     * keep-screen-on flag is added even when egretInit returned early on a GL failure.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XgSdk.getInstance().onCreate(this, savedInstanceState);
        DeviceInfoUtils.init(this);
        egretInit();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The payload is a comma-separated permission list, for example "A,B" becomes {"A","B"}. The
     * listener answers with one of three game calls, and the denied and rationale lists are joined
     * back with commas.
     */
    private void checkPermissions(String permissionsStr) {
        PermissionUtil permissionUtil = new PermissionUtil(this);
        String[] permissions = permissionsStr.split(",");
        permissionUtil.requestPermissions(permissions, new PermissionListener() {
            @Override
            public void onGranted() {
                Log.e(TAG, "PermissionListener onGranted");
                callExternal("onCheckPermissionsGranted");
            }

            @Override
            public void onDenied(List<String> deniedList) {
                Log.e(TAG, "PermissionListener onDenied: " + deniedList.toString());
                callExternal("onCheckPermissionsDenied", StringUtils.join(deniedList.toArray(), ","));
            }

            @Override
            public void onShouldShowRationale(List<String> showRationaleList) {
                Log.e(TAG, "PermissionListener onShouldShowRationale: " + showRationaleList.toString());
                callExternal("onCheckPermissionsShouldShowRationale", StringUtils.join(showRationaleList.toArray(), ","));
            }
        });
    }

    /**
     * The engine must pass the OpenGL ES check before anything else runs. On failure the dialog's
     * button finishes the activity, and no config, interfaces or initialize call happen. Otherwise
     * the config and all bridge interfaces are in place before checkDoEgretInitialize loads the
     * entry script.
     */
    private void egretInit() {
        engine = new EgretWebViewPlayer(this);

        boolean supportOpenGl = engine.checkGlEsVersion();
        if (!supportOpenGl) {
            showAndroidExitDialog("您的设备不支持OpenGL ES 2.0");
            return;
        }

        setNativeAndroidConfig();
        setExternalInterfaces();
        checkDoEgretInitialize();
    }

    /**
     * Called only from the XgSdk init success callback, so ads can be ready only after the SDK is
     * up. Each ad event becomes a game call: close and complete both send showAdFinished, errors
     * send showAdFailed with the message, and rewards send showAdRewardGot with the reward string.
     */
    private void initAd() {
        AdChannel.getInstance().init(this, new AdCallback() {
            @Override
            public void onAdClick() {}
            @Override
            public void onAdClose() {
                // Calls the engine directly instead of through callExternal; the engine already
                // exists whenever ad callbacks can fire.
                engine.callExternalInterface("showAdFinished", "");
            }
            @Override
            public void onAdComplete() {
                engine.callExternalInterface("showAdFinished", "");
            }
            @Override
            public void onAdError(int code, String msg) {
                engine.callExternalInterface("showAdFailed", msg);
            }
            @Override
            public void onAdExpose() {}
            @Override
            public void onAdShow() {}
            @Override
            public void onReward(String reward) {
                engine.callExternalInterface("showAdRewardGot", reward);
            }

            // The init result both sets the flag read later by checkHasAd and showAd and tells the
            // game right away through setHasAd.
            @Override
            public void onAdInitSuccess() {
                isAdInited = true;
                engine.callExternalInterface("setHasAd", "true");
            }

            @Override
            public void onAdInitFail(int code, String msg) {
                isAdInited = false;
                engine.callExternalInterface("setHasAd", "false");
            }
        });
    }

    /**
     * With no network, the confirm dialog's button runs this method again, so it loops until a
     * connection exists. handleErrorEvent also re-enters it on a load failure, which repeats
     * initialize and, on success, initView.
     */
    private void checkDoEgretInitialize() {
        if (AndroidUtils.checkIfNetworkConnected(this)) {
            String jsUrl = updateManager.getEntryUrl();
            boolean result = engine.initialize(jsUrl);
            if (result) {
                // The content view and launch image are set up only after the engine accepted the
                // entry URL.
                initView();
            } else {
                showAndroidExitDialog("初始化引擎失败");
            }
        } else {
            AndroidUtils.showConfirmDialog(this, "当前无网络，请检查网络连接后重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkDoEgretInitialize();
                }
            });
        }
    }

    /**
     * The button finishes the activity; used for failures the app cannot recover from at startup.
     */
    private void showAndroidExitDialog(String message) {
        AndroidUtils.showConfirmDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * The button calls restart(), which only sends onRestart to the game; the activity itself is
     * not recreated.
     */
    private void showAndroidRestartDialog(String message) {
        AndroidUtils.showConfirmDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restart();
            }
        });
    }

    /**
     * Runs before engine.initialize in egretInit, so these settings apply to the first load.
     * preloadPath points the engine at the directory UpdateManager fills with hot-update files;
     * clearCache is false so files kept there are not wiped.
     */
    private void setNativeAndroidConfig() {
        Log.d(TAG, engine.getRuntimeVersion());
        engine.config.showFPS = false;
        engine.config.fpsLogTime = 30;
        engine.config.disableNativeRender = true; // 关闭NativeRender
        engine.config.clearCache = false;
        engine.config.loadingTimeout = 8000L;
        engine.config.preloadPath = updateManager.getPreloadPath();

        engine.config.transparentGameView = true; // 游戏界面透明
        engine.config.immersiveMode = true; // 沉浸式模式
        engine.config.useCutout = false;
    }


    // 向游戏告知Native支持的接口列表
    private void setSupportedExternalInterfaces() {
        // A fixed comma-joined list of three names, far fewer than are registered in
        // setExternalInterfaces; a new interface the game should detect through this list has to
        // be added to this string too.
        String interfaces = "checkHasAd,showAd,showWebPrivacy";
        engine.callExternalInterface("setSupportedExternalInterfaces", interfaces);
    }


    /**
     * The engine's root layout becomes the activity content first, and the launch image is then
     * layered on top of it.
     */
    private void initView() {
        setContentView(engine.getRootFrameLayout());
        rootLayout = engine.getRootFrameLayout();
        showLoadingView();
    }

    /**
     * The check runs on a new thread, and the callback passes its result to callExternal directly
     * rather than through hotUpdateHandler. Any error code other than None is sent as its name to
     * onCheckHotUpdateFailure.
     */
    private void checkHotUpdate() {
        UpdateManager.CheckUpdateResultCallback resultCallback = new UpdateManager.CheckUpdateResultCallback() {
            public void onResult(UpdateManager.ErrorCode errorCode, UpdateManager.CheckUpdateResult result) {
                Log.e(TAG, String.format("Check Update: %s, %d, %d, %s, %d, %d, %d", errorCode.toString(), result.downloadedSize, result.updateSize, result.isReload, result.codeVersion, result.resVersion, result.cfgVersion));

                if (errorCode != UpdateManager.ErrorCode.None) {
                    callExternal("onCheckHotUpdateFailure", errorCode.toString());
                } else {
                    // On success the six result fields go to onCheckHotUpdateSuccess as one JSON
                    // object, for example
                    // {"downloadedSize":0,"updateSize":2048,"isReload":true,...}.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("downloadedSize", result.downloadedSize);
                        jsonObject.put("updateSize", result.updateSize);
                        jsonObject.put("isReload", result.isReload);
                        jsonObject.put("codeVersion", result.codeVersion);
                        jsonObject.put("resVersion", result.resVersion);
                        jsonObject.put("cfgVersion", result.cfgVersion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callExternal("onCheckHotUpdateSuccess", jsonObject.toString());
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateManager.checkUpdate(resultCallback);
            }
        }).start();
    }

    /**
     * With nothing to update the game gets onExecuteHotUpdateEnded with an empty payload at once.
     * Otherwise startUpdate runs on a new thread, and its per-file and end events go through
     * sendHotUpdateMessage to reach the game.
     */
    private void executeHotUpdate() {
        if (!updateManager.hasUpdate()) {
            callExternal("onExecuteHotUpdateEnded");
            return;
        }

        UpdateManager.UpdateResultCallback updateResultCallback = new UpdateManager.UpdateResultCallback() {
            @Override
            public void onFileStartDownload(String filePath, int fileSize) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("filePath", filePath);
                    jsonObject.put("fileSize", fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Payload example: {"filePath":"res/a.png","fileSize":1024}, delivered as
                // onHotUpdateFileStartDownload.
                sendHotUpdateMessage("HotUpdateFileStartDownload", jsonObject.toString());
            }

            @Override
            public void onFileDownloaded(String filePath, int totalProgress, int totalUpdateSize) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("filePath", filePath);
                    jsonObject.put("totalProgress", totalProgress);
                    jsonObject.put("totalUpdateSize", totalUpdateSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // totalProgress and totalUpdateSize let the game show overall progress, for
                // example 512 of 2048 for a quarter.
                sendHotUpdateMessage("HotUpdateFileDownloaded", jsonObject.toString());
            }

            @Override
            public void onUpdateEnded(boolean success) {
                Log.e(TAG, String.format("Update Ended: %s", success ? "Success" : "Failure"));
                // Keeps the same convention as the other end paths of this method: an empty
                // payload means success and "Failure" means the update failed.
                sendHotUpdateMessage("HotUpdateEnded", success ? "" : "Failure");
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateManager.startUpdate(updateResultCallback);
                    Log.e(TAG, "Update Started");
                } catch (Exception e) {
                    e.printStackTrace();
                    callExternal("onExecuteHotUpdateEnded", "Failure");
                }
            }
        }).start();
    }

    // 在主线程把下载进度转发给游戏
    private Handler hotUpdateHandler = new Handler() {
        // A state that has no branch here is dropped without notice, so each new state passed to
        // sendHotUpdateMessage needs its own branch.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String state = bundle.getString("state");
            String params = bundle.getString("params");
            // The states of downloadFiles and of executeHotUpdate are forwarded to the game as
            // "on" + state; the end of a hot update is onExecuteHotUpdateEnded.
            if (state.equals("HotUpdateDownloadFileStarted")) {
                callExternal("onHotUpdateDownloadFileStarted", params);
            } else if (state.equals("HotUpdateDownloadFileEnded")) {
                callExternal("onHotUpdateDownloadFileEnded", params);
            } else if (state.equals("HotUpdateDownloadEnded")) {
                callExternal("onHotUpdateDownloadEnded", params);
            } else if (state.equals("HotUpdateFileStartDownload")) {
                callExternal("onHotUpdateFileStartDownload", params);
            } else if (state.equals("HotUpdateFileDownloaded")) {
                callExternal("onHotUpdateFileDownloaded", params);
            } else if (state.equals("HotUpdateEnded")) {
                callExternal("onExecuteHotUpdateEnded", params);
            }
        }
    };

    /**
     * Safe to call from the download threads: the message is queued to hotUpdateHandler, which was
     * created on the thread that built the activity and handles it there. State and params travel
     * in the Bundle under the keys the handler reads.
     */
    private void sendHotUpdateMessage(String state, String params) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("state", state);
        bundle.putString("params", params);
        message.setData(bundle);
        hotUpdateHandler.sendMessage(message);
    }

    /**
     * Stored in shared preferences, so the chosen image is used by showLoadingView on the next
     * launch, not the current one.
     */
    private void setLoginImagePath(String loginImagePath) {
        SharedPreferencesUtils.setString(this, "loginImagePath", loginImagePath);
        Log.e(TAG, "setLoginImagePath: " + loginImagePath);
    }

    /**
     * Picks the launch image path from preferences, or the built-in default when none is stored.
     * If nothing can be opened, it returns without adding a view, and hideLoadingView later
     * returns early because the view stays null.
     */
    private void showLoadingView() {

        InputStream inputStream;
        String loginImagePath = "resource/assets/bg/bg_login_ecd5bf23.jpg";

        if (SharedPreferencesUtils.contains(this, "loginImagePath")) {
            loginImagePath = SharedPreferencesUtils.getString(this, "loginImagePath", "resource/assets/bg/bg_login_ecd5bf23.jpg");
        }

        // getLocalFileInputStream looks in the preload directory first and then in assets under
        // "game/".
        inputStream = getLocalFileInputStream(loginImagePath);

        if (loginImagePath != "resource/assets/bg/bg_login_ecd5bf23.jpg" && inputStream == null) {
            inputStream = getLocalFileInputStream("resource/assets/bg/bg_login_ecd5bf23.jpg");
        }

        if (inputStream == null) {
            return;
        }

        // The stream is closed right after decoding, and the bitmap is kept in the field so
        // hideLoadingView can recycle it.
        launchScreenImage = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        launchScreenImageView = new ImageView(this);
        launchScreenImageView.setImageBitmap(launchScreenImage);

        // 底图移动缩放中心点在图片中央
        launchScreenImageView.setPivotX(0.5f);
        launchScreenImageView.setPivotY(0.5f);
        // 适配机型调整初始位置，在中央
        launchScreenImageView.setX((DeviceInfoUtils.widthPixels - launchScreenImage.getWidth() * DeviceInfoUtils.resScale) / 2.0f);
        // Centers the scaled image in the window. Example: window height 2340, image height 1280,
        // scale 1.5 gives a scaled height of 1920 and Y = (2340 - 1920) / 2 = 210.
        launchScreenImageView.setY((DeviceInfoUtils.getWinHeight() - launchScreenImage.getHeight() * DeviceInfoUtils.resScale) / 2.0f);
        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER);
        // 适配机型调整缩放倍率
        launchScreenImageView.setScaleX(DeviceInfoUtils.resScale);
        launchScreenImageView.setScaleY(DeviceInfoUtils.resScale);

        // The layout size is the unscaled bitmap size; scaling comes only from the view's scaleX
        // and scaleY set above.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(launchScreenImage.getWidth(), launchScreenImage.getHeight());
        rootLayout.addView(launchScreenImageView, lp);
    }

    /**
     * The null check skips the work when no launch view was created or it has already been
     * removed. The removal is posted with runOnUiThread because the engine may call this interface
     * from another thread.
     */
    private void hideLoadingView() {
        if (launchScreenImageView == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(launchScreenImageView);

                // 清除再执行recycle，确保不触发onDraw
                Drawable drawable = launchScreenImageView.getDrawable();
                launchScreenImageView.setImageDrawable(null);
                drawable.setCallback(null);

                launchScreenImageView = null;
                // The bitmap is recycled only after the view no longer holds or draws it, and both
                // fields go back to null so a later call returns early.
                launchScreenImage.recycle();
                launchScreenImage = null;
            }
        });
    }

    /**
     * Non-null while a privacy dialog is open; showWebPrivacy uses it to allow only one dialog at
     * a time.
     */
    AlertDialog dialog;

    /**
     * The dialog is shown first and its window is filled afterward, so the layout replaces the
     * content the dialog installs when first shown. Both the cancel listener and the close button
     * reset the field, so a later call can open a new dialog.
     */
    public void showWebPrivacy(String url) {
        if (dialog != null){
            return;
        }
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // The lambda parameter has the same name as the field, so this.dialog is needed to reach
        // the field.
        dialog.setOnCancelListener(dialog -> this.dialog = null);
        Window window = dialog.getWindow();
        if (window != null) {
            // The layout and the view ids are looked up by name at run time through getResource
            // rather than through generated resource constants.
            window.setContentView(getResource("dialog_proto_rule", "layout"));
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            // The page at the given URL is loaded into the web view from the dialog layout.
            WebView webView = window.findViewById(getResource("protocolWebView", "id"));
            webView.loadUrl(url);
            Button close = window.findViewById(getResource("btn_close", "id"));
            close.setOnClickListener(v -> {
                dialog.cancel();
                dialog = null;
            });
        }
    }

    /**
     * Returns the id of the named resource of the given type in this package, or 0 when no such
     * resource exists.
     */
    private int getResource(String str, String type) {
        Resources res = getResources();
        return res.getIdentifier(str, type, getPackageName());
    }

    /**
     * Each name is what the game script calls, and the callback gets the script's single string
     * payload. JSON payloads are parsed here, and a parse failure is reported back through the
     * matching on...Failure call where one exists. Names starting with "@" are engine events
     * rather than game calls.
     */
    private void setExternalInterfaces() {

        engine.setExternalInterface("showLongToast", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                showLongToast(message);
            }
        });

        engine.setExternalInterface("showShortToast", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                showShortToast(message);
            }
        });

        engine.setExternalInterface("checkPermissions", new NativePlayerCallback() {
            @Override
            public void callback(String permissionsStr) {
                checkPermissions(permissionsStr);
            }
        });

        // The payload is ignored. XgSdk is set up first, which also starts ads on success, and
        // crash reporting after it.
        engine.setExternalInterface("sdkInit", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                xgSdkInit();
                buglyInit();
            }
        });

        // Stored in a static field and used by getVerifyUrl, so it must be set before a login
        // reaches token verification.
        engine.setExternalInterface("setLoginUrl", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                loginUrl = message;
            }
        });

        // Stored in the static clickUrl field; this class does not read it.
        engine.setExternalInterface("setInstallLogUrl", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                clickUrl = message;
            }
        });

        engine.setExternalInterface("setFaceSwapperUrl", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
            }
        });

        // restart() only forwards onRestart to the game.
        engine.setExternalInterface("restart", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                restart();
            }
        });

        engine.setExternalInterface("getNetworkType", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                updateExternalNetworkType();
            }
        });

        // The game calls this once its own view is ready, to remove the native launch image.
        engine.setExternalInterface("hideLoadingView", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                hideLoadingView();
            }
        });

        engine.setExternalInterface("setLoginImagePath", new NativePlayerCallback() {
            @Override
            public void callback(String loginImagePath) {
                setLoginImagePath(loginImagePath);
            }
        });

        // Exits at once, while "exit" below first lets the SDK choose how to exit.
        engine.setExternalInterface("doExitGame", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                doExitGame();
            }
        });

        engine.setExternalInterface("login", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                login();
            }
        });

        engine.setExternalInterface("logout", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                logout();
            }
        });

        engine.setExternalInterface("exit", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                exit();
            }
        });

        // A payload that is not JSON, or lacks any field pay reads with a strict getter, throws
        // JSONException here and is reported as onPayFailure with the exception message.
        engine.setExternalInterface("pay", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    JSONObject params = new JSONObject(jsonStr);
                    pay(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callExternal("onPayFailure", e.getMessage());
                }
            }
        });

        // The "type" field is always set to "2", overwriting any value the game sent, before the
        // object goes to ClickStreamUtils.
        engine.setExternalInterface("click", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    jsonObject.put("type", "2");
                    ClickStreamUtils.click(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        engine.setExternalInterface("uploadRoleData", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    JSONObject params = new JSONObject(jsonStr);
                    uploadRoleData(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callExternal("onUploadRoleDataFailure", e.getMessage());
                }
            }
        });

        engine.setExternalInterface("saveCaptureToAlbum", new NativePlayerCallback() {
            @Override
            public void callback(String base64Str) {
                saveCaptureToAlbum(base64Str);
            }
        });

        // Changes the icon now, while changeLauncherIconWhenExit only saves the id until
        // doExitGame runs.
        engine.setExternalInterface("changeLauncherIcon", new NativePlayerCallback() {
            @Override
            public void callback(String iconId) {
                LauncherIconManager.changeLauncherIcon(getBaseContext(), iconId);
            }
        });

        engine.setExternalInterface("changeLauncherIconWhenExit", new NativePlayerCallback() {
            @Override
            public void callback(String iconId) {
                exitIconName = iconId;
            }
        });

        engine.setExternalInterface("joinQQGroup", new NativePlayerCallback() {
            @Override
            public void callback(String key) {
                Log.e(TAG, "joinQQGroup: " + key);
                // When no installed app can handle the join intent, the user sees a toast and the
                // game gets no reply.
                if (!joinQQGroup(key)) {
                    Toast.makeText(MainActivity.this, "未安装QQ或安装的版本不支持", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "未安装手Q或安装的版本不支持");
                }
            }
        });

        engine.setExternalInterface("openUrl", new NativePlayerCallback() {
            @Override
            public void callback(String url) {
                Log.e(TAG, "openUrl: " + url);
                // openUrl returns false when no activity handles the URL, and the user then sees a
                // toast holding the URL.
                if (!openUrl(url)) {
                    Toast.makeText(MainActivity.this, "打开链接失败: " + url, Toast.LENGTH_LONG).show();
                }
            }
        });

        engine.setExternalInterface("checkHotUpdate", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                checkHotUpdate();
            }
        });

        engine.setExternalInterface("executeHotUpdate", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                executeHotUpdate();
            }
        });

        // Clears the hot-update preload directory and then asks the game to restart, so it can
        // reload without the removed files.
        engine.setExternalInterface("clearPreloadRootDir", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                updateManager.clearPreloadRootDir();
                restart();
            }
        });

        engine.setExternalInterface("stopHotUpdate", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                // stopUpdate is called only while an update is running.
                if (updateManager.isUpdating()) {
                    updateManager.stopUpdate();
                }
            }
        });

        engine.setExternalInterface("readLocalFile", new NativePlayerCallback() {
            @Override
            public void callback(String filePath) {
                readLocalFile(filePath);
            }
        });

        engine.setExternalInterface("saveLocalFile", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String filePath = jsonObject.getString("filePath");
                    String content = jsonObject.getString("content");
                    saveLocalFile(filePath, content);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callExternal("onSaveLocalFileFailure", String.format("参数错误: %s", jsonStr));
                }
            }
        });

        engine.setExternalInterface("isLocalFileExists", new NativePlayerCallback() {
            @Override
            public void callback(String filePath) {
                isLocalFileExists(filePath);
            }
        });

        engine.setExternalInterface("deleteLocalFiles", new NativePlayerCallback() {
            @Override
            public void callback(String filePathListStr) {
                // The payload is a semicolon-separated path list, for example "a.json;b/c.json"
                // gives two paths relative to the preload directory.
                deleteLocalFiles(filePathListStr.split(";"));
            }
        });

        // Payload example: {"dirPath":"<remote dir>","fileNames":"a.png;b.png"}. A parse error is
        // reported through onHotUpdateDownloadEnded with the error text, the same call that
        // signals a normal end with an empty payload.
        engine.setExternalInterface("downloadFiles", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String remoteDirUrl = jsonObject.getString("dirPath");
                    String fileListStr = jsonObject.getString("fileNames");
                    String[] fileList = fileListStr.split(";");
                    downloadFiles(remoteDirUrl, fileList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callExternal("onHotUpdateDownloadEnded", String.format("参数错误: %s", jsonStr));
                }
            }
        });

        engine.setExternalInterface("cancelAllDownload", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {
                // Cancels all downloads held by UpdateManager; the payload is not used.
                updateManager.cancelAllDownload();
            }
        });

        engine.setExternalInterface("ping", new NativePlayerCallback() {
            @Override
            public void callback(String uri) {
                ping(uri);
            }
        });

        // The payload is "key" or "key,url". With a URL the page opens directly; otherwise the
        // asset privacy.json is read, and the URL is the field named key inside its "1014" object.
        // Any failure, such as a missing asset or key, is only logged and the game gets no reply.
        engine.setExternalInterface("showWebPrivacy", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                String[] split = message.split(",");
                if (split.length > 1){
                    showWebPrivacy(split[1]);
                    return;
                }
                InputStream inputStream = null;
                try {
                    inputStream = getAssets().open("privacy.json");
                    StringBuilder builder=new StringBuilder();
                    // Lines are joined without separators, which is enough for parsing JSON text.
                    BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line=reader.readLine())!=null){
                        builder.append(line);
                    }
                    JSONObject object=new JSONObject(builder.toString());
                    JSONObject xgData = object.getJSONObject("1014");
                    String rule = xgData.getString(split[0]);
                    showWebPrivacy(rule);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (inputStream != null){
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        engine.setExternalInterface("buglySetUserSceneTag", new NativePlayerCallback() {
            @Override
            public void callback(String value) {
                buglySetUserSceneTag(value);
            }
        });

        engine.setExternalInterface("buglyPostException", new NativePlayerCallback() {
            @Override
            public void callback(String error) {
                buglyPostException(error);
            }
        });

        // Each top-level key of the JSON payload becomes one user-data entry. getString turns
        // non-string values into text, so {"lv":5} is stored as ("lv","5"). A parse error stops
        // the loop and is only logged.
        engine.setExternalInterface("buglyPutUserData", new NativePlayerCallback() {
            @Override
            public void callback(String jsonStr) {

                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = jsonObject.getString(key);
                        buglyPutUserData(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The three log interfaces write the game's text to the crash log under a fixed tag per
        // level.
        engine.setExternalInterface("buglyLogE", new NativePlayerCallback() {
            @Override
            public void callback(String log) {
                BuglyLog.e("JsError", log);
            }
        });

        engine.setExternalInterface("buglyLogW", new NativePlayerCallback() {
            @Override
            public void callback(String log) {
                BuglyLog.w("JsWarn", log);
            }
        });

        engine.setExternalInterface("buglyLogI", new NativePlayerCallback() {
            @Override
            public void callback(String log) {
                BuglyLog.i("JsInfo", log);
            }
        });

        // Copies the payload to the clipboard as plain text, creating the clipboard manager on
        // first use and keeping it, and then sends the same text back to the game under the same
        // name to confirm.
        engine.setExternalInterface("shearPlate", new NativePlayerCallback() {
            @Override
            public void callback(String token) {
                clipData = ClipData.newPlainText("Simple", token);
                if(clipboardManager==null){
                    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                }
                clipboardManager.setPrimaryClip(clipData);
                engine.callExternalInterface("shearPlate",token);
            }
        });

        // JS层发生错误时抛出
        engine.setExternalInterface("@onError", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                // 输出错误信息
                Log.e(TAG, "Native get onError message: " + message);
                // The payload must hold "error", "url" and "code"; if any is missing the event is
                // only logged and handleErrorEvent does not run.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String error = jsonObject.getString(EGRET_APP_ERROR);
                    String url = jsonObject.getString("url");
                    String errorCode = jsonObject.getString("code");
                    handleErrorEvent(error, url, errorCode);
                } catch (JSONException e) {
                    Log.e(TAG, "onError message failed to analyze");
                }
            }
        });

        // JS层未捕获的异常，上报到Bugly
        engine.setExternalInterface("@onJSError", new NativePlayerCallback() {
            @Override
            public void callback(String error) {
                buglyPostException(error);
            }
        });

        // JS层状态发生变化时抛出
        engine.setExternalInterface("@onState", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                // 输出状态信息
                Log.e(TAG, "Native get onState message: " + message);
                // Only the "state" field is used; a payload without it is logged and ignored.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String state = jsonObject.getString(EGRET_APP_STATE);
                    handleStateEvent(state);
                } catch (JSONException e) {
                    Log.e(TAG,  " onState message failed to analyze");
                }
            }
        });

        // Replies through hasAd with the current ad init state; the payload is only logged.
        engine.setExternalInterface("checkHasAd", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "checkHasAd: " + message);
                if (isAdInited) {
                    engine.callExternalInterface("hasAd", "true");
                } else {
                    engine.callExternalInterface("hasAd", "false");
                }
            }
        });

        // Shows an ad only after ad init succeeded; otherwise the game gets showAdFailed at once
        // with a fixed message.
        engine.setExternalInterface("showAd", new NativePlayerCallback() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "showAd: " + message);
                if (isAdInited) {
                    AdChannel.getInstance().showAd(MainActivity.this);
                } else {
                    engine.callExternalInterface("showAdFailed", "广告sdk未初始化");
                }
            }
        });
    }

    /**用户协议*/
    private boolean isUserProtoAgreed(){
        // Reads the boolean "agree" from the preferences file named by userkey, and returns false
        // when it was never stored.
        return getSharedPreferences(userkey, 0).getBoolean("agree",false);
    }

    /**
     * Opens the protocol screen without a transition animation. If shouldBootGame is set by the
     * time this activity resumes, onResume boots the game.
     */
    private void startUserProto(){
        startActivity(new Intent(this,UserProtoActivity.class));
        overridePendingTransition(0,0);
    }

    /**
     * Only the two known error values do anything; any other value is ignored. A script error is
     * reported and offers a restart through the game, while a load failure is reported and engine
     * initialization runs again.
     */
    private void handleErrorEvent(String error, String url, String code) {
        switch (error) {
            case EGRET_ERROR_JS_CORRUPTED:
                Log.e(TAG, String.format("errorJSCorrupted: %s %s", url, code));
                buglyPostException("EGRET_ERROR_JS_CORRUPTED");
                showAndroidRestartDialog(String.format("引擎错误%s: %s", url, code));
                break;
            case EGRET_ERROR_LOAD_FAILED:
                Log.e(TAG, String.format("errorLoadFailed: %s %s", url, code));
                buglyPostException("EGRET_ERROR_LOAD_FAILED");
                checkDoEgretInitialize();
                break;
        }
    }

    /**
     * Only the running state does work. It pushes the uuid, cutout info, package name, app
     * version, version code, memory info, supported interfaces and ad state to the game, then
     * boots the game or opens the protocol screen, and finally records the install click.
     */
    private void handleStateEvent(String state) {
        switch (state) {
            case EGRET_STATE_ENGINE_STARTED:
                Log.e(TAG, "stateEngineStarted");
                break;
            case EGRET_STATE_ENGINE_RUNNING:
                // JS脚本运行
                Log.e(TAG, "stateEngineRunning");
                // Refreshed before liuHaiHeight is read below, so the height sent to the game is
                // current.
                DeviceInfoUtils.updateLiuHaiInfo();
                callExternal("setUuid", DeviceInfoUtils.uuid);
                // 刘海屏信息通过DeviceInfoUtils获取
                JSONObject liuHaiInfoJson = new JSONObject();
                try {
                    // hasLiuHai is always false and only the height comes from DeviceInfoUtils,
                    // for example {"hasLiuHai":false,"liuHaiHeight":80}.
                    liuHaiInfoJson.put("hasLiuHai", false);
                    liuHaiInfoJson.put("liuHaiHeight", DeviceInfoUtils.liuHaiHeight);
                    callExternal("setLiuHai", liuHaiInfoJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    callExternal("setLiuHai", "{}");
                }
                callExternal("setPackageName", getPackageName());
                callExternal("setAppVersion", AndroidUtils.getAppVersion(this));
                callExternal("setAppVersionCode", String.valueOf(AndroidUtils.getAppVersionCode(this)));
                callExternal("setMemoryInfo", DeviceInfoUtils.getMemoryInfo());

                // 告知游戏支持的接口列表
                setSupportedExternalInterfaces();
                callExternal("setHasAd", isAdInited ? "true" : "false");

                // 已同意用户协议则启动游戏，否则打开协议页面
                checkBootGame();

                ClickStreamUtils.clickByInstall(1);
                break;
        }
    }

    /**
     * The game gets bootGame only when the user protocol has been accepted; otherwise the protocol
     * screen opens instead.
     */
    private void checkBootGame(){
        if (isUserProtoAgreed()){
            callExternal("bootGame");
        }else {
            startUserProto();
        }
    }

    /**
     * Returns a stream from the preload directory when the file exists there and resolves inside
     * it; otherwise from assets at "game/" + filePath; otherwise null. A path that escapes the
     * preload directory skips straight to the assets lookup. The caller must close the stream.
     */
    private InputStream getLocalFileInputStream(String filePath) {
        String preloadDir = updateManager.getPreloadRootDir();

        // 先检查preloadDir下是否有文件存在
        File file = resolvePreloadFile(preloadDir, filePath);
        if (file != null && file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        // 不存在则尝试获取assets
        try {
            return this.getAssets().open("game/" + filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the file for filePath under baseDir only when its canonical path is baseDir itself
     * or lies inside it; otherwise, or on an IOException, returns null. Example: "res/a.png" is
     * kept, while "../x" resolves to a sibling of baseDir, does not start with the prefix, and
     * gives null. The returned File holds the joined path, not the canonical one.
     */
    private File resolvePreloadFile(String baseDir, String filePath) {
        File file = new File(baseDir, filePath);
        try {
            String basePath = new File(baseDir, "").getCanonicalPath();
            // The trailing separator stops a sibling directory with a longer name, such as
            // "preload2" next to "preload", from passing the prefix test.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            String targetPath = file.getCanonicalPath();
            if (targetPath.equals(basePath) || targetPath.startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The content is read into a buffer sized by available() and turned into text with the
     * platform default charset (UTF-8 on Android). A missing file goes to onReadLocalFileFailure
     * and a read error to the same call with another message.
     */
    private void readLocalFile(String filePath) {
        // 读取预加载目录或assets中的文件 filePath
        InputStream inputStream = getLocalFileInputStream(filePath);

        if (inputStream == null) {
            callExternal("onReadLocalFileFailure", String.format("打开文件失败: %s", filePath));
            return;
        }

        try {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] data = new byte[bis.available()];
            int len = bis.read(data);
            inputStream.close();
            bis.close();

            // A read of zero bytes, or -1 at end of stream, is reported as success with an empty
            // string.
            if (len > 0) {
                callExternal("onReadLocalFileSuccess", new String(data));
            } else {
                // 文件无内容，返回空字符串
                callExternal("onReadLocalFileSuccess", "");

            }
        } catch (IOException e) {
            e.printStackTrace();
            callExternal("onReadLocalFileFailure", String.format("读取文件失败: %s", filePath));
        }
    }

    /**
     * Writes only inside the preload directory; resolvePreloadFile rejects other paths before
     * anything is created. The parent directory comes from the last '/' in filePath, for example
     * "cfg/user/a.json" creates preload/cfg/user, while "a.json" needs only the preload root. An
     * existing file is overwritten.
     */
    private void saveLocalFile(String filePath, String fileContent) {
        String preloadRootDir = updateManager.getPreloadRootDir();
        File preloadRootFile;

        File targetFile = resolvePreloadFile(preloadRootDir, filePath);
        if (targetFile == null) {
            callExternal("onSaveLocalFileFailure", String.format("打开文件失败: %s", filePath));
            return;
        }

        // 检查文件目录是否存在并创建
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash > 0) {
            preloadRootFile = new File(preloadRootDir, filePath.substring(0, lastSlash));
        } else {
            preloadRootFile = new File(preloadRootDir);
        }

        if (!preloadRootFile.exists()) {
            if (!preloadRootFile.mkdirs()) {
                callExternal("onSaveLocalFileFailure", String.format("创建目录失败: %s", preloadRootFile.getAbsolutePath()));
                return;
            }
        }

        // 写入本地文件 filePath 内容为 fileContent
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            // getBytes uses the platform default charset, the same one readLocalFile decodes with.
            fos.write(fileContent.getBytes());
            fos.close();
            callExternal("onSaveLocalFileSuccess");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callExternal("onSaveLocalFileFailure", String.format("打开文件失败: %s", targetFile.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
            callExternal("onSaveLocalFileFailure", String.format("写入文件失败: %s", targetFile.getAbsolutePath()));
        }
    }

    /**
     * Answers "true" when the file exists in the preload directory or opens from assets under
     * "game/", and "false" otherwise. A path rejected by resolvePreloadFile is still checked in
     * assets.
     */
    private void isLocalFileExists(String filePath) {
        String preloadRootDir = updateManager.getPreloadRootDir();

        File file = resolvePreloadFile(preloadRootDir, filePath);
        if (file != null && file.exists()) {
            callExternal("onIsLocalFileExists", "true");
        } else {
            try {
                this.getAssets().open("game/" + filePath).close();
                callExternal("onIsLocalFileExists", "true");
            } catch (IOException e) {
                e.printStackTrace();
                callExternal("onIsLocalFileExists", "false");
            }
        }
    }

    /**
     * The reply lists, joined by ";", the paths that were not deleted: rejected paths as given and
     * failed deletes as absolute paths. Files that do not exist count as deleted. An empty reply
     * means nothing failed, for example "a;../b" gives "../b;".
     */
    private void deleteLocalFiles(String[] filePathList) {
        String preloadRootDir = updateManager.getPreloadRootDir();

        StringBuffer notDeletedFiles = new StringBuffer();
        for (String filePath : filePathList) {
            File file = resolvePreloadFile(preloadRootDir, filePath);
            if (file == null) {
                notDeletedFiles.append(filePath);
                notDeletedFiles.append(";");
                continue;
            }
            if (file.exists() && !file.delete()) {
                notDeletedFiles.append(file.getAbsolutePath());
                notDeletedFiles.append(";");
            }
        }

        if (notDeletedFiles.length() > 0) {
            Log.e(TAG, "Failed delete file: " + notDeletedFiles.toString());
        }

        callExternal("onDeleteLocalFiles", notDeletedFiles.toString());
    }

    /**
     * Runs the downloads on a new thread, and each per-file start and end and the final end goes
     * through hotUpdateHandler, where they arrive as the matching on... calls.
     */
    private void downloadFiles(String remoteDirUrl, String[] fileList) {
        UpdateManager.DownloadResultCallback downloadCallback = new UpdateManager.DownloadResultCallback() {
            @Override
            public void onFileDownloadStarted(String filePath) {
                sendHotUpdateMessage("HotUpdateDownloadFileStarted", filePath);
            }

            @Override
            public void onFileDownloadEnded(String filePath) {
                sendHotUpdateMessage("HotUpdateDownloadFileEnded", filePath);
            }

            @Override
            public void onDownloadEnded() {
                sendHotUpdateMessage("HotUpdateDownloadEnded", "");
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                updateManager.downloadFiles(remoteDirUrl, fileList, downloadCallback);
            }
        }).start();
    }


    /**
     * The network type code from DeviceInfoUtils is sent as its decimal string.
     */
    private void updateExternalNetworkType() {
        int type = DeviceInfoUtils.getNetworkType(this);
        callExternal("onGetNetworkType", String.valueOf(type));
    }

    /**
     * The logout callback is set before init, so an SDK logout at any time leads to restart().
     * ClickStreamUtils.clickByStep(10) is sent right after init is requested, before its result
     * arrives.
     */
    private void xgSdkInit() {
        XgSdk.getInstance().setLogoutCallback(new XgCallback() {
            @Override
            public void onSuccess(Object params) {
                restart();
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(MainActivity.this, "登出失败: " + msg, Toast.LENGTH_LONG).show();
            }
        });


        XgSdk.getInstance().init(this, "1014", "YOUR_APP_KEY", new XgCallback() {
            @Override
            public void onSuccess(Object params) {
                ClickStreamUtils.clickByStep(11);
                // Ads are initialized only after the SDK reports success, and the game hears
                // onSdkInitSuccess afterward.
                initAd();
                callExternal("onSdkInitSuccess");
            }

            @Override
            public void onFailure(String msg) {
                ClickStreamUtils.clickByStep(12);
                callExternal("onSdkInitFailure", msg);
            }
        });

        ClickStreamUtils.clickByStep(10);
    }

    /**
     * Uses the application context so crash reporting is not tied to this activity instance.
     */
    private void buglyInit() {
        CrashReport.initCrashReport(getApplicationContext());
    }

    /**
     * Set by the shearPlate interface; the clipboard manager is created once and reused.
     */
    private ClipData clipData;
    private ClipboardManager clipboardManager;

    /**
     * Asks the game to restart itself; nothing native is torn down or recreated here.
     */
    private void restart() {
        callExternal("onRestart");
    }

    /**
     * Posted to the UI thread so the toast can be shown even when the bridge calls in from another
     * thread.
     */
    private void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showShortToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    public static String clickUrl;

    /**
     * Appends key to a fixed intent URI and starts it. Returns false when startActivity throws,
     * for example when no installed app handles the URI.
     */
    private boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when startActivity throws, for example ActivityNotFoundException when no app
     * can view the URI.
     */
    private boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void saveCaptureToAlbum(String base64Str) {
        // Drops everything up to and including the first comma, so "data:image/png;base64,AAAA"
        // decodes only "AAAA"; without a comma, indexOf gives -1 and the whole string is decoded.
        byte[] bytes = Base64.decode(base64Str.substring(base64Str.indexOf(",") + 1), Base64.DEFAULT);
        Bitmap capture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Data that is no image, or a file that can't be written, is reported as not saved.
        if (capture == null) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
            return;
        }
        boolean saved = saveImageToGallery(capture);
        // The bitmap is recycled after it has been written and is not used afterward.
        capture.recycle();
        Toast.makeText(this, saved ? "已保存到相册" : "保存失败", Toast.LENGTH_LONG).show();
    }

    /**
     * Writes a JPEG at quality 100 into the app's private "capture" directory, named by the
     * current time in milliseconds, then inserts it into the media store and asks for a media
     * scan. Only a failure while writing the private copy returns false; a failed media store
     * insert is only logged.
     */
    private boolean saveImageToGallery(Bitmap bmp) {
        // 首先保存图片
        File capturePath = this.getDir("capture", Context.MODE_PRIVATE);

        if (!capturePath.exists()) {
            capturePath.mkdir();
        }

        capturePath.deleteOnExit();

        String fileName;
        fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(capturePath, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 其次把文件插入到系统图库
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 通知图库更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String[] paths = new String[]{file.getAbsolutePath()};
            MediaScannerConnection.scanFile(this, paths, null, null);
        } else {
            final Intent intent;
            if (file.isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
            }
            this.sendBroadcast(intent);
        }
        return true;
    }

    /**
     * On SDK login success the game gets showLoading, and the token is then checked against the
     * server in verifyToken. On failure the user sees a toast and the game gets onLoginFailure
     * with the SDK message.
     */
    private void login() {
        XgSdk.getInstance().login(this, new XgCallback<XgLoginInfo>() {
            @Override
            public void onSuccess(XgLoginInfo resp) {
                ClickStreamUtils.clickByStep(14);
                callExternal("showLoading");
                String token = resp.getToken();
                Log.i(TAG, "XgSdk login onSuccess");
                verifyToken(token);
            }

            @Override
            public void onFailure(String msg) {
                ClickStreamUtils.clickByStep(15);
                Toast.makeText(MainActivity.this, "登录失败，msg:" + msg, Toast.LENGTH_LONG).show();
                callExternal("onLoginFailure", msg);
            }
        });

        ClickStreamUtils.clickByStep(13);
    }

    private void buglyPostException(String error) {
        CrashReport.postCatchedException(new Throwable(error));
    }

    private void buglySetUserSceneTag(String sceneTag) {
        // The payload must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException.
        CrashReport.setUserSceneTag(this, Integer.parseInt(sceneTag));
    }

    private void buglyPutUserData(String key, String data) {
        CrashReport.putUserData(this, key, data);
    }

    public static String loginUrl;

    /**
     * Builds loginUrl + "?token=" + token, for example "L" with token "T" gives "L?token=T";
     * loginUrl must already be set through setLoginUrl.
     */
    private String getVerifyUrl(String token) {
        return loginUrl + "?token=" + token;
    }

    /**
     * Name of the preferences file holding the protocol "agree" flag, kept exactly as spelled.
     */
    public static final String userkey="uesrProto";

    /**
     * Sends an HTTP GET on a new thread. If "ok" is true, the "data" field is taken as the user id
     * and handed to verifyTokenHandler. Otherwise the "msg" text is toasted on the UI thread and
     * sent with onLoginFailure. Any throwable, including a missing field, gives onLoginFailure
     * with an empty payload.
     */
    private void verifyToken(final String token) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = HttpUtils.httpGetJson(getVerifyUrl(token));
                    Log.i(TAG, jsonObject.toString());
                    if (jsonObject.getBoolean("ok")) {
                        ClickStreamUtils.clickByStep(16);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", jsonObject.getString("data"));
                        message.setData(bundle);
                        verifyTokenHandler.sendMessage(message);

                    } else {
                        final String msg = jsonObject.getString("msg");
                        // Toast只能在主线程显示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "登录失败，msg:" + msg, Toast.LENGTH_LONG).show();
                            }
                        });
                        callExternal("onLoginFailure", jsonObject.getString("msg"));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    callExternal("onLoginFailure");
                }
            }
        }).start();
    }

    /**
     * Runs on the thread that built the activity. It records the user id for device info and crash
     * reports, hides the game's loading view, and sends onLoginSuccess with the id.
     */
    private final Handler verifyTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String userId = bundle.getString("userId");
            DeviceInfoUtils.account = userId;
            CrashReport.setUserId(userId);
            callExternal("hideLoading");
            callExternal("onLoginSuccess", userId);
        }
    };

    /**
     * Created on first ping and reused; each ping writes to the same file name inside it.
     */
    private File pingTempDir;

    /**
     * Times a full download of uri and sends the elapsed milliseconds to the game as onPong.
     * setPassIfAlreadyCompleted(false) forces a new download on every ping instead of a pass on
     * the old file. Any end other than COMPLETED sends "-1".
     */
    private void ping(String uri) {
        Log.d(TAG, "Ping:" + uri);
        if (pingTempDir == null) {
            pingTempDir = this.getDir("ping_temp", Context.MODE_PRIVATE);
            pingTempDir.mkdirs();
            pingTempDir.deleteOnExit();
        }

        DownloadTask task = new DownloadTask.Builder(uri, pingTempDir)
                .setFilename("ping_temp_file")
                .setPassIfAlreadyCompleted(false)
                .build();

        // A one-element array lets the anonymous listener update the start time; taskStart resets
        // it so queue wait is not counted. Example: start 1000 and end 1250 gives "250".
        long[] startTime = new long[]{System.currentTimeMillis()};
        task.enqueue(new DownloadListener2() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
                startTime[0] = System.currentTimeMillis();
            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                if (cause == EndCause.COMPLETED) {
                    long pingTime = System.currentTimeMillis() - startTime[0];
                    callExternal("onPong", String.valueOf(pingTime));
                } else {
                    callExternal("onPong", String.valueOf(-1));
                }
            }
        });
    }

    /**
     * The result comes back through the logout callback set in xgSdkInit, which calls restart() on
     * success.
     */
    private void logout() {
        XgSdk.getInstance().logout(this);
    }

    /**
     * The SDK decides how to exit. onNoUi asks the game to show its own exit dialog, onExit exits
     * at once, and cancel does nothing.
     */
    private void exit() {
        XgSdk.getInstance().exit(this, new XgExitCallback() {
            @Override
            public void onNoUi() {
                callExternal("showExitDialog");
            }

            @Override
            public void onExit() {
                doExitGame();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The engine is stopped first, then any pending launcher icon change is applied, and the
     * activity finishes last.
     */
    private void doExitGame() {
        engine.exitGame();
        checkChangeIconWhenExit();
        finish();
    }

    /**
     * Does nothing when no icon id is pending. The id is cleared only when the change succeeds, so
     * a failed change is tried again on the next exit.
     */
    public void checkChangeIconWhenExit() {
        if (exitIconName == null || exitIconName.isEmpty()) {
            return;
        }

        if (LauncherIconManager.changeLauncherIcon(getBaseContext(), exitIconName)) {
            exitIconName = null;
        }
    }

    /**
     * type, roleId, roleName, roleLevel, serverId, serverName and userId are required; a missing
     * one sends onUploadRoleDataFailure with the parse message and the SDK is not called. Create
     * and update times default to -1, party name to "", and balance and VIP level to 0.
     */
    private void uploadRoleData(JSONObject params) {
        RoleData data = new RoleData();
        try {
            data.setType(params.getInt("type"));
            data.setRoleId(params.getString("roleId"));
            data.setRoleName(params.getString("roleName"));
            data.setRoleLevel(params.getInt("roleLevel"));
            data.setServerId(params.getString("serverId"));
            data.setServerName(params.getString("serverName"));
            data.setRoleCreateTime(params.optLong("roleCreateTime", -1));
            data.setRoleUpdateTime(params.optLong("roleUpdateTime", -1));
            data.setPartyName(params.optString("partyName", ""));
            data.setBalance(params.optInt("balance", 0));
            data.setVipLevel(params.optInt("vipLevel", 0));
            data.setExtra(null);
            data.setUserId(params.getString("userId"));
        } catch (JSONException e) {
            e.printStackTrace();
            callExternal("onUploadRoleDataFailure", e.getMessage());
            return;
        }

        XgSdk.getInstance().uploadData(this, data, new XgCallback() {
            @Override
            public void onSuccess(Object response) {
                callExternal("onUploadRoleDataSuccess");
            }

            @Override
            public void onFailure(String msg) {
                callExternal("onUploadRoleDataFailure", msg);
            }
        });
    }

    /**
     * All fields are required and read with strict getters, so a missing field throws
     * JSONException to the "pay" interface, which reports onPayFailure; the SDK result comes back
     * as onPaySuccess or onPayFailure.
     */
    private void pay(JSONObject params) throws JSONException {
        XgPayInfo info = new XgPayInfo();
        info.setOrderId(params.getString("orderId"));
        info.setUserId(params.getString("userId"));
        info.setProductID(params.getString("productId"));
        info.setProductNumber(params.getInt("productNumber"));
        info.setProductName(params.getString("productName"));
        info.setProductDesc(params.getString("productDesc"));
        info.setPayment(params.getInt("payment"));
        info.setRoleId(params.getString("roleId"));
        info.setRoleName(params.getString("roleName"));
        info.setRoleLevel(params.getInt("roleLevel"));
        info.setServerId(params.getString("serverId"));
        info.setServerName(params.getString("serverName"));
        info.setExtend(params.getString("extend"));
        info.setNotifyUrl(params.getString("notifyUrl"));

        XgSdk.getInstance().pay(this, info, new XgCallback() {
            @Override
            public void onSuccess(Object response) {
                callExternal("onPaySuccess");
            }

            @Override
            public void onFailure(String msg) {
                callExternal("onPayFailure", msg);
            }
        });
    }

    /**
     * The null check drops any message sent before the engine exists. The one-argument form below
     * sends an empty payload.
     */
    private void callExternal(String code, String msg) {
        if (engine != null) {
            engine.callExternalInterface(code, msg);
        }
    }

    private void callExternal(String code) {
        if (engine != null) {
            engine.callExternalInterface(code, "");
        }
    }

    /**
     * Back is always consumed and passed to the game as onBackTriggered, so the game decides
     * whether to exit; other keys keep default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            callExternal("onBackTriggered");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        XgSdk.getInstance().onStart(this);
    }

    @Override
    protected void onPause() {
        // The SDK is paused before the engine.
        super.onPause();
        XgSdk.getInstance().onPause(this);
        engine.pause();
    }

    /**
     * The engine resumes first, then the static flags are checked; if both are set, bootGame wins
     * and shouldExitGame stays set for a later resume. The exit path here stops the engine and
     * finishes without applying a pending launcher icon, unlike doExitGame.
     */
    @Override
    protected void onResume() {
        super.onResume();
        XgSdk.getInstance().onResume(this);
        engine.resume();

        if (shouldBootGame) {
            shouldBootGame = false;
            callExternal("bootGame");
        } else if (shouldExitGame) {
            shouldExitGame = false;
            engine.exitGame();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        XgSdk.getInstance().onStop(this);
    }

    /**
     * Stops the engine and cancels all UpdateManager downloads so no work continues for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XgSdk.getInstance().onDestroy(this);
        engine.exitGame();
        updateManager.cancelAllDownload();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        XgSdk.getInstance().onRestart(this);
    }

    /**
     * Results are forwarded to the SDK, which may have started the activity that returned them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XgSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        XgSdk.getInstance().onNewIntent(this, intent);
    }

    /**
     * The base class handles the result first, and then the SDK gets the same result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XgSdk.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
