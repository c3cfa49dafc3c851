/*
 * Shared Robolectric harness. A static server starts once per test class over a fresh temporary
 * folder and is set as the JVM's proxy, and each test then resets static app state and records
 * before it runs. Tests open screens through launcherIntent or openGameScreen, act as the page
 * with pageCalls, and advance the main looper with idle or await. They read the app's replies by
 * parsing the scripts that RecordingWebView captured. gameCalls, awaitGameCall and gameCallNames
 * rebuild their list from those scripts on every call, so clearing RecordingWebView.SCRIPTS gives
 * a fresh view.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.liulishuo.okdownload.OkDownloadProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Runs the app as its launcher starts it, with the stand-in server reached through the JVM's proxy
 * setting, and lets a test act as the game page: call the app's native functions and read what
 * the app sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    /**
     * Matches a whole script javascript:__nativeCallJs('name') with an optional , `value` part.
     * Each group allows backslash escapes, so an escaped backtick does not end the value, and
     * DOTALL lets values span lines. For example, javascript:__nativeCallJs('hasAd', `true`) gives
     * name hasAd and value true.
     */
    private static final Pattern CALL = Pattern.compile(
            "^javascript:__nativeCallJs\\('((?:[^'\\\\]|\\\\.)*)'(?:, `((?:[^`\\\\]|\\\\.)*)`)?\\)$", Pattern.DOTALL);

    /**
     * Static, so one server and one game folder serve every test of a class; subclasses write the
     * files to serve into gameFolder.
     */
    protected static StandInServer server;
    protected static File gameFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        // A new temporary folder for each test class holds the files the server offers as the game
        // host.
        gameFolder = Files.createTempDirectory("game-host").toFile();
        server = new StandInServer(0, gameFolder, null);
        server.start();
        // Routes the JVM's HTTP traffic through this server, so the app's requests to its hosts
        // reach it.
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearRecords() {
        // a device starts the manifest's providers with the app; Robolectric leaves okdownload's unstarted
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.rallalor.changecloth.com.liulishuo.okdownload");
        // the device's free space, which okdownload checks before writing; Robolectric reports none
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Recorded scripts, MainActivity's static fields and the pending list outlive a test
        // within the JVM, so each is reset here. The pending list of ClickStreamUtils is private
        // and is reached through reflection.
        RecordingWebView.SCRIPTS.clear();
        MainActivity.clickUrl = null;
        ((List<?>) ReflectionHelpers.getStaticField(ClickStreamUtils.class, "pending")).clear();
        MainActivity.loginUrl = null;
        MainActivity.shouldExitGame = false;
        MainActivity.shouldBootGame = false;
    }

    /** The activity that the launcher entry of the manifest starts. */
    protected static Intent launcherIntent() {
        // Resolves the launcher activity through the package manager, so the test follows the
        // manifest instead of a fixed class.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            fail("no launcher entry");
        }
        // For an activity-alias entry, targetActivity names the real activity, which is the one
        // Robolectric can build; otherwise the entry's own name is used.
        String target = found.get(0).activityInfo.targetActivity;
        return intent.setClassName(RuntimeEnvironment.getApplication(),
                target != null ? target : found.get(0).activityInfo.name);
    }

    /** The game screen after the agreement was given, as the agreement screen opens it. */
    protected static MainActivity openGameScreen() {
        // commit writes synchronously, so the agreement screen already reads agree as true when it
        // is created.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.userkey, 0)
                .edit().putBoolean("agree", true).commit();
        ActivityController<UserProtoActivity> proto = Robolectric.buildActivity(UserProtoActivity.class).setup();
        // With the agreement given, the agreement screen starts the game screen during setup, and
        // that recorded intent builds MainActivity.
        Intent next = shadowOf(proto.get()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    protected static WebView gameView(MainActivity activity) {
        // A depth-first search from the decor view returns the first WebView it meets. The
        // assertion fails the test when the layout has none.
        WebView view = findWebView(activity.getWindow().getDecorView());
        assertNotNull("game view", view);
        return view;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page calls __NativeExternalInterface.call(name, value). */
    protected static boolean pageCalls(MainActivity activity, String name, String value) throws Exception {
        Object bridge = shadowOf(gameView(activity)).getJavascriptInterface("__NativeExternalInterface");
        // Reflection is used because the bridge object is only known at run time, and
        // setAccessible also covers a class that is not public.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // The bridge returns whether it knew the name, so noSuchFunction gives false. idle then
        // runs the work the call posted to the main looper.
        boolean found = (Boolean) call.invoke(bridge, name, value);
        idle();
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the timeout passes; says whether it held. */
    protected static boolean await(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle and before the deadline test, so it is tried at
        // least once even with a zero timeout. The 20 ms sleep gives background threads time to
        // progress.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the page has heard the named call, or fails after the timeout. */
    protected static String awaitGameCall(String name, long timeoutMillis) throws InterruptedException {
        // A one-element array holds the match because the lambda can only capture effectively
        // final variables. The first matching call in recorded order wins.
        String[][] heard = new String[1][];
        boolean found = await(timeoutMillis, () -> {
            for (String[] call : gameCalls()) {
                if (call[0].equals(name)) {
                    heard[0] = call;
                    return true;
                }
            }
            return false;
        });
        if (!found) {
            // The failure message lists every call name heard, which shows what happened instead.
            fail("the page never heard " + name + "; it heard " + gameCallNames());
        }
        return heard[0][1];
    }

    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Rethrown as an unchecked exception so json can be used inside lambdas such as await
            // conditions.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The calls the app made to the page's __nativeCallJs, as {name, value}. */
    protected static List<String[]> gameCalls() {
        List<String[]> calls = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            Matcher m = CALL.matcher(script);
            // Scripts that are not a whole __nativeCallJs call, such as an injected page script,
            // are skipped. A call with no value part gets null as its second element.
            if (m.matches()) {
                calls.add(new String[]{unescape(m.group(1)), m.group(2) == null ? null : unescape(m.group(2))});
            }
        }
        return calls;
    }

    protected static List<String> gameCallNames() {
        List<String> names = new ArrayList<>();
        for (String[] call : gameCalls()) {
            names.add(call[0]);
        }
        return names;
    }

    private static String unescape(String text) {
        // Drops one backslash before any character, which undoes the app's escaping: a backslash
        // and a backtick become a backtick, and two backslashes become one.
        return text.replaceAll("\\\\(.)", "$1");
    }
}
