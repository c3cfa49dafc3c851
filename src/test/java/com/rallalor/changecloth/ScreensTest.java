/*
 * Exercises the splash, agreement and game screens through their views, dialogs and page calls,
 * finding every view by its resource name. The agreement tests click spans and buttons and then
 * check dialogs, visibility, finishing and the saved "agree" flag. The game screen tests switch
 * off the network, swap the loading image through a file in the preload directory, open privacy
 * pages by key or URL, and watch the click collector for posted events. Preferences and files
 * written in one step are read back by activities built later in the same test.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The splash, agreement and game screens as a user meets them. */
public class ScreensTest extends AppTestBase {

    /**
     * Resolves a view id by name at run time, returning 0 when no such id exists, so the tests
     * need no generated R constants.
     */
    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static String urlShownBy(Dialog dialog) {
        // The dialog holds a web view whose last loaded URL shows which agreement page was opened.
        WebView web = dialog.findViewById(id(dialog.getContext(), "protocolWebView"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Returns the first direct child that is an ImageView, or null when there is none; tests use
     * null to mean the loading image was removed.
     */
    private static ImageView loadingImage(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ImageView) {
                return (ImageView) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void splashShowsItsImageAndLeavingItEarlyOpensNothing() throws Exception {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        SplashActivity splash = controller.get();
        FrameLayout root = splash.findViewById(id(splash, "rootLayout"));
        assertTrue(root.getChildAt(0) instanceof ImageView);

        // The splash is torn down before its timer would fire.
        controller.pause().stop().destroy();
        // Waiting 2.3 s outlasts the splash delay, so a start that was still pending would have
        // been recorded by now.
        Thread.sleep(2300);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void agreementScreenLinksOpenTheirPagesAndListsPermissions() throws Exception {
        UserProtoActivity proto = Robolectric.buildActivity(UserProtoActivity.class).setup().get();
        // The expected URLs come from the app's own privacy.json asset, under key "1014", so the
        // test checks against whatever the asset holds.
        JSONObject urls = new JSONObject(new String(proto.getAssets().open("privacy.json").readAllBytes(), "UTF-8"))
                .getJSONObject("1014");
        TextView content = proto.findViewById(id(proto, "contentText"));
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two clickable spans exist; the first opens the user agreement and the second
        // opens the privacy policy.
        assertEquals(2, links.length);
        assertEquals("《游戏使用许可及用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《用户隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        View contentLayout = proto.findViewById(id(proto, "contentLayout"));
        links[0].onClick(content);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(urls.getString("user"), urlShownBy(dialog));
        // The agreement content is hidden while the page dialog is shown and comes back after the
        // dialog is closed.
        assertEquals(View.INVISIBLE, contentLayout.getVisibility());
        dialog.findViewById(id(proto, "btn_close")).performClick();
        // Queued work is run before the asserts, so the dismissal and the visibility change have
        // taken effect.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, contentLayout.getVisibility());

        links[1].onClick(content);
        assertEquals(urls.getString("privacy"), urlShownBy(ShadowDialog.getLatestDialog()));

        ListView list = proto.findViewById(id(proto, "list"));
        assertEquals(3, list.getAdapter().getCount());
        // Position 2 is the last of the three permission rows; a null convertView makes the
        // adapter inflate a new row.
        View item = list.getAdapter().getView(2, null, list);
        assertEquals("相机权限", ((TextView) item.findViewById(id(proto, "protoName"))).getText().toString());
        assertNotNull(((ImageView) item.findViewById(id(proto, "protoIcon"))).getDrawable());
        assertNotNull(loadingImage(proto.findViewById(id(proto, "rootLayout"))));
    }

    @Test
    public void declineAsksThenLeavesUnsavedAndBackDoesNothing() {
        UserProtoActivity proto = Robolectric.buildActivity(UserProtoActivity.class).setup().get();
        // Back on the agreement screen is ignored and does not finish it.
        proto.onBackPressed();
        assertFalse(proto.isFinishing());

        proto.findViewById(id(proto, "button")).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first decline only opens a confirmation; btn_sure closes it and keeps the screen
        // open.
        ask.findViewById(id(proto, "btn_sure")).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(proto.isFinishing());

        proto.findViewById(id(proto, "button")).performClick();
        // A second decline, answered with btn_cancle, finishes the screen, and no "agree" value is
        // saved, so the false default comes back.
        ShadowDialog.getLatestDialog().findViewById(id(proto, "btn_cancle")).performClick();
        assertTrue(proto.isFinishing());
        assertFalse(proto.getSharedPreferences(UserProtoActivity.userkey, 0).getBoolean("agree", false));
    }

    @Test
    public void agreeIsSavedSoNextLaunchGoesStraightToGame() {
        UserProtoActivity first = Robolectric.buildActivity(UserProtoActivity.class).setup().get();
        first.findViewById(id(first, "button2")).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // The same app preferences carry over from the first screen, so the saved agreement makes
        // this one forward to the game at once.
        UserProtoActivity next = Robolectric.buildActivity(UserProtoActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
        // No contentLayout is found, which shows the agreement layout was never set up on the
        // forwarding path.
        assertNull(next.findViewById(id(next, "contentLayout")));
    }

    @Test
    public void gameScreenWithoutNetworkAsksAgainUntilConnected() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the screen has been opened
        // offline.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前无网络，请检查网络连接后重试", shadowOf(dialog).getMessage().toString());
        // With no network the game web view is never created, only the retry dialog.
        assertNull(findGameView(activity));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is restored before the retry button is pressed, so the retry finds a
        // connection and loads the entry URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(EntryUrlConfig.getEntryURL(), shadowOf(gameView(activity)).getLastLoadedUrl());
    }

    /**
     * gameView reports a missing game view with an AssertionError; this turns that into null so a
     * test can assert absence.
     */
    private static WebView findGameView(Activity activity) {
        try {
            return gameView((MainActivity) activity);
        } catch (AssertionError e) {
            return null;
        }
    }

    @Test
    public void loadingBackgroundHidesOnRequestAndFollowsLoginImagePath() throws Exception {
        MainActivity activity = openGameScreen();
        ViewGroup root = (ViewGroup) gameView(activity).getParent();
        ImageView loading = loadingImage(root);
        // The default loading image is 720 pixels wide; the custom image written below is 360
        // wide, so the width tells which one is shown.
        assertEquals(720, ((BitmapDrawable) loading.getDrawable()).getBitmap().getWidth());
        pageCalls(activity, "hideLoadingView", "");
        // After hideLoadingView the image is gone from the web view's parent, not just hidden.
        assertNull(loadingImage(root));

        // an image the game keeps in the preload dir is shown by the next start
        File image = new File(new UpdateManager(activity).getPreloadRootDir(), "resource/custom/login.jpg");
        // Parent directories are created first because the JPEG sits two levels below the preload
        // root.
        image.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is given relative to the preload root, and a game screen opened later in this
        // test picks it up.
        pageCalls(activity, "setLoginImagePath", "resource/custom/login.jpg");
        MainActivity next = openGameScreen();
        loading = loadingImage((ViewGroup) gameView(next).getParent());
        assertEquals(360, ((BitmapDrawable) loading.getDrawable()).getBitmap().getWidth());

        // a path that opens nowhere falls back to the default image
        pageCalls(next, "setLoginImagePath", "resource/custom/missing.jpg");
        // After a path to a file that does not exist, the next screen falls back to the 720-wide
        // default image.
        MainActivity third = openGameScreen();
        loading = loadingImage((ViewGroup) gameView(third).getParent());
        assertEquals(720, ((BitmapDrawable) loading.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void showWebPrivacyOpensKeyOrGivenUrl() throws Exception {
        MainActivity activity = openGameScreen();
        // An unknown key opens no dialog at all.
        pageCalls(activity, "showWebPrivacy", "nothing");
        assertNull(ShadowDialog.getLatestDialog());

        pageCalls(activity, "showWebPrivacy", "privacy");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("http://www.changecloth.example/agreement/privacy.html", urlShownBy(dialog));
        dialog.findViewById(id(activity, "btn_close")).performClick();
        idle();

        // With "key,url" the URL after the comma is loaded instead of the page stored for the key.
        pageCalls(activity, "showWebPrivacy", "user,http://www.changecloth.example/other.html");
        assertEquals("http://www.changecloth.example/other.html", urlShownBy(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void clickStreamReachesInstallLogUrl() throws Exception {
        MainActivity activity = openGameScreen();
        // Clicks received before this test are skipped by starting from this index.
        int before = server.clicks.size();
        pageCalls(activity, "setInstallLogUrl", server.url("/click"));
        pageCalls(activity, "click", "{\"event\":\"open_shop\",\"type\":\"9\"}");
        pageCalls(activity, "sdkInit", "");

        // A two-element array lets the lambda below keep results, since it cannot assign to local
        // variables.
        JSONObject[] clickAndStep = new JSONObject[2];
        assertTrue(await(5000, () -> {
            // a copy: the collector may take more events while this reads
            List<String> clicks = new ArrayList<>(server.clicks);
            for (String body : clicks.subList(before, clicks.size())) {
                JSONObject event = json(body);
                // The shop click is recognised by its event name and the step event by step 10;
                // the loop ends once both are found.
                if (event.optString("event").equals("open_shop")) {
                    clickAndStep[0] = event;
                } else if (event.optInt("step") == 10) {
                    clickAndStep[1] = event;
                }
            }
            return clickAndStep[0] != null && clickAndStep[1] != null;
        }));
        JSONObject click = clickAndStep[0];
        JSONObject step = clickAndStep[1];
        // The page sent type "9", but the posted click carries type "2", along with this device's
        // uuid and a time field.
        assertEquals("2", click.getString("type"));
        assertEquals(DeviceInfoUtils.uuid, click.getString("uuid"));
        assertTrue(click.has("time"));
        assertEquals("0", step.getString("type"));
    }
}
