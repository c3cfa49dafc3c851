/*
 * Tests the game screen's page bridge one feature at a time. Each test opens the game screen,
 * calls native functions the way the page would through pageCalls, and checks the replies parsed
 * from recorded scripts. It also checks what Robolectric shadows hold: toasts, dialogs, started
 * intents, the clipboard, permission requests and component states. Several tests clear
 * RecordingWebView.SCRIPTS midway so that later checks see only the replies to the calls that
 * follow. RecordingMediaStore and answer give the app what a device's media store and permission
 * system would give it.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page's native calls through EgretWebViewPlayer and native.js. */
public class BridgeTest extends AppTestBase {

    @Test
    public void nativeJsIsInjectedAfterEachPageLoad() throws Exception {
        MainActivity activity = openGameScreen();
        // onPageFinished is called by hand, since no page finishes loading here. The injected
        // script must be the last one recorded and must equal javascript: followed by the whole
        // native.js asset.
        shadowOf(gameView(activity)).getWebViewClient().onPageFinished(gameView(activity), EntryUrlConfig.getEntryURL());
        String injected = RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1);
        try (InputStream in = activity.getAssets().open("egret/native.js")) {
            assertEquals("javascript:" + new String(in.readAllBytes(), "UTF-8"), injected);
        }
        // An unknown function name is reported back as not handled.
        assertFalse(pageCalls(activity, "noSuchFunction", ""));
    }

    @Test
    public void runningStateSendsDeviceInfoThenBootsAgreedGame() throws Exception {
        MainActivity activity = openGameScreen();
        // Points click reporting at the server. The count taken next marks which recorded bodies
        // come after this point.
        pageCalls(activity, "setInstallLogUrl", server.url("/click"));
        int clicks = server.clicks.size();
        pageCalls(activity, "@onState", "{\"state\":\"running\"}");
        List<String> names = gameCallNames();
        // The order is part of what the page relies on: device data comes first and bootGame last.
        assertEquals(Arrays.asList("setUuid", "setLiuHai", "setPackageName", "setAppVersion", "setAppVersionCode",
                "setMemoryInfo", "setSupportedExternalInterfaces", "setHasAd", "bootGame"), names);
        List<String[]> calls = gameCalls();
        // Indexes follow the list above: 1 is setLiuHai, 4 is setAppVersionCode and 7 is setHasAd.
        // setHasAd is false while no ad SDK is initialised, and index 6 is not checked.
        assertEquals(DeviceInfoUtils.uuid, calls.get(0)[1]);
        assertEquals(0, new JSONObject(calls.get(1)[1]).getInt("liuHaiHeight"));
        assertEquals("com.rallalor.changecloth", calls.get(2)[1]);
        assertEquals("1.0.0", calls.get(3)[1]);
        assertEquals("1", calls.get(4)[1]);
        assertTrue(new JSONObject(calls.get(5)[1]).getLong("totalMem") >= 0);
        assertEquals("false", calls.get(7)[1]);
        // Reporting runs off the main thread, so the test waits up to 5 s for a new body whose
        // type field is 1.
        assertTrue(await(5000, () -> server.clicks.subList(clicks, server.clicks.size()).stream()
                .anyMatch(body -> json(body).optString("type").equals("1"))));

        // the same uuid after a restart
        String uuid = DeviceInfoUtils.uuid;
        // A second game screen must reuse the uuid already stored.
        openGameScreen();
        assertEquals(uuid, DeviceInfoUtils.uuid);

        // without the agreement the agreement screen opens instead of the game
        activity.getSharedPreferences(MainActivity.userkey, 0).edit().putBoolean("agree", false).commit();
        // The earlier activity is reused after its stored agreement is withdrawn. With the scripts
        // cleared, only the replies to this state call are seen.
        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "@onState", "{\"state\":\"running\"}");
        assertFalse(gameCallNames().contains("bootGame"));
        assertEquals(UserProtoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorsOfferRestartOrReload() throws Exception {
        MainActivity activity = openGameScreen();
        // A stopRunning error builds its dialog text from url and code, here main.js and 7.
        pageCalls(activity, "@onError", "{\"error\":\"stopRunning\",\"url\":\"main.js\",\"code\":\"7\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("引擎错误main.js: 7", shadowOf(dialog).getMessage().toString());
        // The positive button restarts the game, and onRestart must be the only call the page
        // receives.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("onRestart"), gameCallNames());

        // A load error reloads the entry URL instead of showing a dialog.
        pageCalls(activity, "@onError", "{\"error\":\"load\",\"url\":\"res.json\",\"code\":\"404\"}");
        assertEquals(EntryUrlConfig.getEntryURL(), shadowOf(gameView(activity)).getLastLoadedUrl());
        // These calls only report, so it is enough that the bridge recognises them.
        assertTrue(pageCalls(activity, "@onJSError", "TypeError: x is undefined"));
        assertTrue(pageCalls(activity, "buglyPutUserData", "{\"scene\":\"shop\"}"));
        assertTrue(pageCalls(activity, "buglyLogE", "bad"));
    }

    /** The system's answer to a permission request, delivered as the platform delivers it. */
    private static void answer(MainActivity activity, ShadowActivity.PermissionsRequest request, int... results) {
        // Builds the extras that Activity.dispatchRequestPermissionsResult reads and calls that
        // hidden method. The activity's onRequestPermissionsResult then runs as it would on a
        // device, not through a direct call. The results must follow the order of
        // request.requestedPermissions.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void checkPermissionsSortsTheAnswers() throws Exception {
        MainActivity activity = openGameScreen();
        // With CAMERA already granted, the app answers at once and requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pageCalls(activity, "checkPermissions", Manifest.permission.CAMERA);
        assertEquals("onCheckPermissionsGranted", gameCallNames().get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        RecordingWebView.SCRIPTS.clear();
        String wanted = Manifest.permission.READ_PHONE_STATE + "," + Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Only the two missing permissions are requested, in the order given, and CAMERA is left
        // out.
        pageCalls(activity, "checkPermissions", Manifest.permission.CAMERA + "," + wanted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(wanted.split(",")), Arrays.asList(request.requestedPermissions));
        // Results pair with the requested permissions by position. Both denied gives one reply
        // listing them joined by commas.
        answer(activity, request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        idle();
        assertEquals(wanted, awaitGameCall("onCheckPermissionsDenied", 1000));

        RecordingWebView.SCRIPTS.clear();
        // A denied permission whose rationale should be shown is reported separately.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        pageCalls(activity, "checkPermissions", wanted);
        request = shadowOf(activity).getLastRequestedPermission();
        // READ_PHONE_STATE is denied with a rationale and WRITE_EXTERNAL_STORAGE is granted, so
        // the reply names only the first and no plain denial is sent.
        answer(activity, request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, awaitGameCall("onCheckPermissionsShouldShowRationale", 1000));
        assertFalse(gameCallNames().contains("onCheckPermissionsDenied"));
    }

    @Test
    public void simpleCallsAnswerTheGame() throws Exception {
        MainActivity activity = openGameScreen();
        pageCalls(activity, "getNetworkType", "");
        // Under this host the reply is NETWORK_MOBILE written as a number.
        assertEquals(String.valueOf(DeviceInfoUtils.NETWORK_MOBILE), awaitGameCall("onGetNetworkType", 1000));
        pageCalls(activity, "showLongToast", "长消息");
        assertEquals("长消息", ShadowToast.getTextOfLatestToast());
        pageCalls(activity, "showShortToast", "短消息");
        assertEquals("短消息", ShadowToast.getTextOfLatestToast());
        pageCalls(activity, "restart", "");
        awaitGameCall("onRestart", 1000);
        // quotes, backticks, ${} and backslashes reach the page unchanged
        String token = "invite`${x}\\42'";
        // The token mixes a backtick, a ${...} sequence, a backslash and a single quote. The app
        // copies it to the clipboard and sends it back unchanged.
        pageCalls(activity, "shearPlate", token);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(token, awaitGameCall("shearPlate", 1000));
        // In the raw script, the backtick, the dollar sign and the backslash each get a backslash
        // in front inside the template literal, while the single quote is left as it is.
        assertTrue(RecordingWebView.SCRIPTS.contains("javascript:__nativeCallJs('shearPlate', `invite\\`\\${x}\\\\42'`)"));
        // The back key is handed to the page instead of closing the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitGameCall("onBackTriggered", 1000);
        assertFalse(activity.isFinishing());
    }

    /** The media store of the host, which Robolectric's image decoder can't feed: records what it is offered. */
    @Implements(MediaStore.Images.Media.class)
    public static class RecordingMediaStore {
        /**
         * Static, so offers made in one test stay for any later test that uses this shadow.
         */
        static final List<String> OFFERED = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            OFFERED.add(imagePath);
            // Returns a different content URI for each offer, numbered by how many offers were
            // made so far.
            return "content://media/external/images/media/" + OFFERED.size();
        }
    }

    @Test
    @Config(shadows = RecordingMediaStore.class)
    public void saveCaptureToAlbumWritesJpegWithOrWithoutPrefix() throws Exception {
        MainActivity activity = openGameScreen();
        // An 8 by 6 red bitmap is encoded as PNG and then as Base64 without line breaks. It is
        // sent once with a data URI prefix and once bare, and both forms must be accepted.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The capture folder in the app's private storage, where both saves must land.
        File folder = activity.getDir("capture", Context.MODE_PRIVATE);

        pageCalls(activity, "saveCaptureToAlbum", "data:image/png;base64," + base64);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // A short pause separates the two saves, and both must survive as separate files.
        Thread.sleep(5);
        pageCalls(activity, "saveCaptureToAlbum", base64);
        File[] saved = folder.listFiles();
        assertEquals(2, saved.length);
        assertEquals(2, RecordingMediaStore.OFFERED.size());
        // Each written file must be a path offered to the media store, named .jpg, and still
        // decode to width 8.
        for (File file : saved) {
            assertTrue(RecordingMediaStore.OFFERED.contains(file.getPath()));
            assertTrue(file.getName().endsWith(".jpg"));
            assertEquals(8, BitmapFactory.decodeFile(file.getPath()).getWidth());
        }
    }

    /**
     * Reads the enabled state of the launcher alias named package plus .LauncherIcon_ plus the id,
     * for example LauncherIcon_2.
     */
    private static int aliasState(Context context, String iconId) {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, context.getPackageName() + ".LauncherIcon_" + iconId));
    }

    @Test
    public void launcherIconSwitchesNowOrAtExit() throws Exception {
        MainActivity activity = openGameScreen();
        Context app = RuntimeEnvironment.getApplication();
        // An id with no matching alias is refused.
        assertFalse(LauncherIconManager.changeLauncherIcon(app, "unknown"));
        // Switching now enables the chosen alias and disables the default one.
        pageCalls(activity, "changeLauncherIcon", "2");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState(app, "2"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(app, "default"));

        // Switching on exit changes nothing yet: alias 2 stays enabled until doExitGame applies
        // the change and finishes the screen.
        pageCalls(activity, "changeLauncherIconWhenExit", "default");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState(app, "2"));
        pageCalls(activity, "doExitGame", "");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState(app, "default"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState(app, "2"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joinQQGroupAndOpenUrlStartViewOrToast() throws Exception {
        MainActivity activity = openGameScreen();
        // Without activity checks, Robolectric records any started intent, so both calls start
        // VIEW intents.
        pageCalls(activity, "openUrl", "http://www.changecloth.example/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.changecloth.example/news", view.getDataString());
        pageCalls(activity, "joinQQGroup", "k123");
        // The group key travels URL-encoded, so k=k123 appears as k%3Dk123 at the end of the data.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("k%3Dk123"));

        // From here, starting an intent that no activity resolves fails, and both calls fall back
        // to an error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pageCalls(activity, "openUrl", "http://www.changecloth.example/news");
        assertEquals("打开链接失败: http://www.changecloth.example/news", ShadowToast.getTextOfLatestToast());
        pageCalls(activity, "joinQQGroup", "k123");
        assertEquals("未安装QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsAnswerBeforeAndAfterSdkInit() throws Exception {
        MainActivity activity = openGameScreen();
        // Before sdkInit there is no ad: hasAd replies false and showAd fails with the
        // not-initialised message.
        pageCalls(activity, "checkHasAd", "");
        assertEquals("false", awaitGameCall("hasAd", 1000));
        pageCalls(activity, "showAd", "");
        assertEquals("广告sdk未初始化", awaitGameCall("showAdFailed", 1000));

        pageCalls(activity, "sdkInit", "");
        // Initialisation runs in the background, so this wait is longer than the others.
        awaitGameCall("onSdkInitSuccess", 5000);
        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "checkHasAd", "");
        assertEquals("true", awaitGameCall("hasAd", 1000));
        pageCalls(activity, "showAd", "");
        // After init, showAd must not report a failure.
        assertFalse(gameCallNames().contains("showAdFailed"));
    }
}
