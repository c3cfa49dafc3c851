/*
 * Shows a consent screen before the game starts. On first launch it inflates a layout with the
 * agreement text, a list of three permission explanations, agree and exit buttons, and a
 * background image read from the preload directory or the bundled assets. Once the user agrees, a
 * boolean in SharedPreferences makes later launches go straight to MainActivity. The two bracketed
 * titles in the agreement text are clickable spans that read a URL from an asset JSON and open it
 * in a WebView dialog. The exit dialog, the web dialog and the asset text dialog share one dialog
 * field, so at most one is open at a time, and the two full-screen ones hide the main layouts
 * while they are up.
 */
package com.rallalor.changecloth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The layout and every view id are looked up by name through getResource, so renaming a resource
 * fails at runtime rather than at compile time.
 */
public class UserProtoActivity extends Activity {

    /**
     * Static, so they outlive any one instance; assigned in onCreate and cleared in onDestroy only
     * by the instance that userProtoActivity still points to.
     */
    private static RelativeLayout bgLayout = null;
    private static RelativeLayout contentLayout = null;
    private TextView contentText = null;
    private Button agreeBtn = null;
    private Button outBtn = null;

    /**
     * Set first in onCreate; enterGame and the dialog builders go through this reference rather
     * than through this.
     */
    public static UserProtoActivity userProtoActivity = null;

    /**
     * Filled once by initUserProto and handed to the adapter; a second call would duplicate the
     * rows.
     */
    private List<UserProto> userProtoList = new ArrayList<>();

    /**
     * Single slot for whichever dialog is open; each show method returns early while it is
     * non-null, and cancel listeners, close buttons and onPause reset it to null.
     */
    AlertDialog dialog = null;

    /**
     * Name of the preferences file holding the agree flag; saveAgreed and isAgreed must use the
     * same name, and changing it makes earlier consents read as false.
     */
    public static String userkey = "uesrProto";

    private Bitmap launchScreenImage = null;  //LaunchScreen背景图
    private ImageView launchScreenImageView = null;  //LaunchScreen背景图视图

    /**
     * Built at field initialization with this activity; used here to locate the preload root
     * directory, and stopped in onDestroy if still updating.
     */
    private UpdateManager updateManager = new UpdateManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userProtoActivity = this;

        DeviceInfoUtils.initScreenSizeInfo(this); //初始化设备信息

        // The agree check runs before any layout is inflated, so a returning user never sees this
        // screen; the early return skips every view lookup below.
        if (isAgreed()){
            enterGame();
            return;
        }

        setContentView(getResource("activity_user_proto", "layout"));

        // Both must be assigned before setMainVisible, which dereferences them directly.
        bgLayout = findViewById(getResource("bgLayout", "id"));
        contentLayout = findViewById(getResource("contentLayout", "id"));

        contentText = findViewById(getResource("contentText", "id"));
        contentText.setText(getClickableSpan());
        // The spans carry their own click handlers; LinkMovementMethod is what routes taps on the
        // TextView to them.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeBtn = findViewById(getResource("button2", "id"));
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickStreamUtils.clickByStep(2);
                // Saved before enterGame so that the next onCreate takes the early-return path.
                saveAgreed();
                enterGame();
            }
        });
        outBtn = findViewById(getResource("button", "id"));
        outBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });

        // The list must be filled before the adapter is built, since the adapter receives this
        // same list object.
        initUserProto();
        ProtoItemAdapter protoItemAdapter = new ProtoItemAdapter(this, getResource("user_proto_item", "layout"), userProtoList);
        ListView listView = findViewById(getResource("list", "id"));
        listView.setAdapter(protoItemAdapter);

        setMainVisible(true);

        //显示利用游戏加载页配置图片作为白包加载页背景图
        showLoadingView();

        //打点
        ClickStreamUtils.clickByStep(1);
    }

    /**
     * 显示利用游戏加载页配置图片作为白包加载页背景图
     */
    private void showLoadingView() {
        //从SharedPreferences中尝试获取LaunchScreen背景图路径
        String backgroundImgName = "resource/assets/bg/bg_login_ecd5bf23.jpg";
        // A path stored under loginImagePath replaces the bundled default name; without that key
        // the default is kept.
        if (SharedPreferencesUtils.contains(UserProtoActivity.this, "loginImagePath")){
            backgroundImgName = SharedPreferencesUtils.getString(this, "loginImagePath","resource/assets/bg/bg_login_ecd5bf23.jpg");
        }
        //从本地包中读取LaunchScreen背景图
        InputStream is = getLocalFileInputStream(backgroundImgName);
        //本地包中没有LaunchScreen背景图，则使用默认的LaunchScreen背景图
        if (backgroundImgName != "resource/assets/bg/bg_login_ecd5bf23.jpg" && is == null) {
            is = getLocalFileInputStream("resource/assets/bg/bg_login_ecd5bf23.jpg");
        }
        // When neither the preload directory nor the assets yield a stream, the screen stays
        // without a background image.
        if (is == null) {
            return;
        }

        FrameLayout root = findViewById(getResource("rootLayout", "id"));

        // decodeStream consumes the whole stream, so it can be closed straight afterwards.
        launchScreenImage = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        launchScreenImageView = new ImageView(this);
        launchScreenImageView.setImageBitmap(launchScreenImage);
        // Pivots are in pixels, so 0.5 puts the scaling origin at the image's top-left corner; the
        // scaled image then spans from X to X plus width times resScale, which is why the offsets
        // below subtract the scaled size.
        launchScreenImageView.setPivotX(0.5f);
        launchScreenImageView.setPivotY(0.5f);
        // Centers the scaled image: with widthPixels 1080, an image 640 wide and resScale 1.5, the
        // scaled width is 960 and X is (1080 - 960) / 2 = 60; a scaled image wider than the screen
        // gets a negative X and is cropped equally on both sides. The same is done vertically with
        // the window height.
        launchScreenImageView.setX((DeviceInfoUtils.widthPixels - launchScreenImage.getWidth() * DeviceInfoUtils.resScale) / 2);
        launchScreenImageView.setY((DeviceInfoUtils.getWinHeight() - launchScreenImage.getHeight() * DeviceInfoUtils.resScale) / 2);
        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER);
        launchScreenImageView.setScaleX(DeviceInfoUtils.resScale);
        launchScreenImageView.setScaleY(DeviceInfoUtils.resScale);
        // The layout size is the unscaled bitmap size; setScaleX and setScaleY enlarge it only
        // when drawing.
        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(
                launchScreenImage.getWidth(),
                launchScreenImage.getHeight());

        // Index 0 places the image beneath every other child of rootLayout, so the consent layouts
        // draw over it.
        root.addView(launchScreenImageView, 0, para);
    }

    /**
     * 移除白包加载页背景图
     */
    private void hideLoadingView() {
        // Nothing to free when showLoadingView returned early or this already ran.
        if (launchScreenImageView == null) {
            return;
        }

        Drawable bg = launchScreenImageView.getDrawable();
        // The view lets go of the drawable before the bitmap is recycled, so it never draws a
        // recycled bitmap.
        launchScreenImageView.setImageDrawable(null);

        bg.setCallback(null);
        launchScreenImageView = null;
        launchScreenImage.recycle();
        launchScreenImage = null;
    }

    /**
     * Looks first for the file under the preload root directory and otherwise opens the same
     * relative path under game/ in the bundled assets; returns null when neither opens, and the
     * caller must close the returned stream.
     */
    private InputStream getLocalFileInputStream(String path) {
        String preloadDir = updateManager.getPreloadRootDir();
        File file = new File(preloadDir, path);
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return getAssets().open("game/" + path);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * getIdentifier resolves the name at runtime and returns 0 when no resource of that name and
     * type exists in this package.
     */
    private int getResource(String name, String type) {
        Resources resources = getResources();
        return resources.getIdentifier(name, type, getPackageName());
    }

    /**
     * Both layouts are hidden together while a full-screen dialog is up and shown again when it
     * closes.
     */
    private void setMainVisible(boolean visible){
        if (visible) {
            contentLayout.setVisibility(View.VISIBLE);
            bgLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
            bgLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the list in display order; each entry pairs two texts with a drawable id looked up by
     * name.
     */
    private void initUserProto(){
        UserProto device = new UserProto("设备信息", getResource("denglu3_icon_2", "drawable"), "读取唯一设备识别符，保障账号使用安全");
        UserProto storage = new UserProto("存储空间", getResource("denglu3_icon_3", "drawable"), "实现应用程序对游戏资源及相关文件的缓存与取用");
        UserProto camera = new UserProto("相机权限", getResource("denglu3_icon_4", "drawable"), "实现图片传输、二维码扫描及客服传图功能");
        userProtoList.add(device);
        userProtoList.add(storage);
        userProtoList.add(camera);
    }

    /**
     * Starts MainActivity with no transition animation, finishes this screen and sets
     * MainActivity.shouldBootGame to false; on the agreed path of onCreate this runs before any
     * layout exists.
     */
    private void enterGame(){
        startActivity(new Intent(userProtoActivity, MainActivity.class));
        overridePendingTransition(0, 0);
        userProtoActivity.finish();
        MainActivity.shouldBootGame = false;
    }

    private void saveAgreed(){
        SharedPreferences.Editor editor = getSharedPreferences(userkey, Context.MODE_PRIVATE).edit();
        editor.putBoolean("agree", true);
        // commit writes synchronously, unlike apply, so the flag is stored before enterGame starts
        // the next activity.
        editor.commit();
    }

    /**
     * Defaults to false when the file or key is missing, so a fresh install shows the consent
     * screen.
     */
    private boolean isAgreed(){
        SharedPreferences pref = getSharedPreferences(userkey, Context.MODE_PRIVATE);
        return pref.getBoolean("agree", false);
    }

    private SpannableString getClickableSpan(){
        // Html.fromHtml turns each br into a newline and each b into a bold span; the span indexes
        // below are taken from this rendered text, not from the HTML source.
        SpannableString styledText = new SpannableString(Html.fromHtml("亲爱的用户，感谢您体验本游戏。为了给您提供更优质的游戏体验，我们将会使用您的个人信息，并按法律法规要求，采取严格的安全保护措施，保护您的个人隐私。在此，我们郑重提醒您：<br><br>1.<b>请您在使用游戏前，仔细阅读并同意完整版《游戏使用许可及用户协议》和《用户隐私政策》，特别是其中的加粗条款。</b>以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。<br><br>2.<b>为了确保您的游戏体验，我们将在您使用我们的服务过程中申请以下权限，届时您可根据使用本游戏中相关功能的具体需要，自主决定是否同意授权。若您拒绝授权，将导致您无法使用特定功能，不影响您的其他游戏体验。</b><br><br>3.我们尊重您的选择权，您可随时访问、更正、删除您的个人信息并管理您的权限，我们也为您提供注销账户和更正信息渠道。<br>"));

        //字符串的索引从0开始,比如:XXX的索引值为:0,1,2
        //对《用户协议》的部分字符串,进行颜色改变并可点击
        int userProtoStart = styledText.toString().indexOf("《");
        // 13 is the length of the first bracketed title counting both brackets; editing that title
        // means changing this length.
        int userProtoEnd = userProtoStart + 13;
        styledText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                InputStream inputStream = null;
                try {
                    // The JSON is read again from assets on every tap, with its lines joined back
                    // together before parsing.
                    inputStream = getAssets().open("privacy.json");
                    StringBuilder jsonStr = new StringBuilder();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
                    String s;
                    while ((s = bf.readLine()) != null) {
                        jsonStr.append(s);
                    }
                    // A missing file, malformed JSON, or an absent 1014 object or user key lands
                    // in the catch below, and the tap then does nothing visible.
                    JSONObject json = new JSONObject(jsonStr.toString());
                    JSONObject privacyObj = json.getJSONObject("1014");
                    //用户协议
                    String userProtoUrl = privacyObj.getString("user");
                    UserProtoActivity.this.showWebPrivacy(userProtoUrl);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                        if (inputStream != null){
                            inputStream.close();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Replaces the default link color of the theme and removes the underline for this
                // span only.
                ds.setColor(Color.parseColor("#c6aa73"));        //设置颜色
                ds.setUnderlineText(false); //去除下划线
            }
        }, userProtoStart, userProtoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //对《用户隐私政策》的部分字符串,进行颜色改变并可点击
        int privacyStart = styledText.toString().lastIndexOf("《");
        // lastIndexOf picks the final opening bracket, which starts the second title; 8 is that
        // title's length including both brackets, so adding another bracketed title after it would
        // move this span.
        int privacyEnd = privacyStart + 8;
        // Same flow as the first span except that it reads the privacy key instead of user.
        styledText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                InputStream inputStream = null;
                try {
                    inputStream = getAssets().open("privacy.json");
                    StringBuilder jsonStr = new StringBuilder();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
                    String s;
                    while ((s = bf.readLine()) != null) {
                        jsonStr.append(s);
                    }
                    JSONObject json = new JSONObject(jsonStr.toString());
                    JSONObject privacyObj = json.getJSONObject("1014");
                    //隐私政策
                    String privacyUrl = privacyObj.getString("privacy");
                    UserProtoActivity.this.showWebPrivacy(privacyUrl);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                        if (inputStream != null){
                            inputStream.close();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#c6aa73"));        //设置颜色
                ds.setUnderlineText(false); //去除下划线
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return styledText;
    }

    private void showCancelDialog() {
        // Returns while any dialog is open, including a web or text dialog, so repeated taps
        // cannot stack dialogs.
        if (dialog != null)
            return;

        dialog = new AlertDialog.Builder(userProtoActivity).create();
        // show() comes first because the dialog installs its own content when first shown; setting
        // the window content afterwards replaces it with the custom layout.
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The parameter named dialog shadows the field, hence the qualified name; this
                // frees the slot however the dialog is cancelled.
                UserProtoActivity.this.dialog = null;
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(getResource("user_proto_cancle", "layout"));
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces the window flags with dim-behind alone, which with
            // dimAmount darkens the screen behind the dialog by half.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            window.setAttributes(params);

            Button cancelBtn = window.findViewById(getResource("btn_cancle", "id"));
            Button sureBtn = window.findViewById(getResource("btn_sure", "id"));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClickStreamUtils.clickByStep(3);
                    // Sets MainActivity.shouldExitGame to true before finishing; consent is not
                    // saved, so the next launch shows this screen again.
                    MainActivity.shouldExitGame = true;
                    UserProtoActivity.this.finish();
                }
            });

            sureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel runs the listener above, which already nulls the field; the main
                    // layouts were never hidden for this dialog, so nothing is restored.
                    dialog.cancel();
                    dialog = null;
                }
            });
        }
    }

    /**
     * Loads url in a WebView inside a full-screen dialog and hides the consent layouts until the
     * dialog is closed by its button, a cancel or onPause.
     */
    public void showWebPrivacy(String url) {
        if (dialog != null)
            return;

        dialog = new AlertDialog.Builder(userProtoActivity).create();
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UserProtoActivity.this.dialog = null;
                setMainVisible(true);
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(getResource("dialog_proto_rule", "layout"));
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Flags become fullscreen alone; the custom layout supplies the WebView and the close
            // button.
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            WebView webView = window.findViewById(getResource("protocolWebView", "id"));
            webView.loadUrl(url);
            Button sureBtn = window.findViewById(getResource("btn_close", "id"));
            sureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    dialog = null;
                    setMainVisible(true);
                }
            });
        }
        // Each close path of this dialog calls setMainVisible(true) to undo this.
        setMainVisible(false);
    }

    /**
     * Same dialog flow as showWebPrivacy, but fills title and content TextViews from a text asset
     * instead of loading a URL.
     */
    public void showPrivacy(String path) {
        if (dialog != null)
            return;

        // Entry 0 is the title and entry 1 the body, in the order initAssets adds them.
        List<String> fileList = initAssets(path);

        String protoContent = fileList.get(1);
        String protoTitle = fileList.get(0);

        dialog = new AlertDialog.Builder(userProtoActivity).create();
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UserProtoActivity.this.dialog = null;
                setMainVisible(true);
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(getResource("dialog_proto_rule", "layout"));
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            TextView title = window.findViewById(getResource("protoTitleText", "id"));
            title.setText(protoTitle);
            TextView content = window.findViewById(getResource("protoContentText", "id"));
            content.setText(protoContent);
            Button sureBtn = window.findViewById(getResource("btn_close", "id"));
            sureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    dialog = null;
                    setMainVisible(true);
                }
            });
        }
        setMainVisible(false);
    }

    /**
     * 读取assets文件：第一行为标题，其后为内容
     */
    public List<String> initAssets(String path) {
        // Stays empty when the asset cannot be opened, since the IOException is caught before
        // anything is added.
        List<String> str = new ArrayList<>();
        String assetText = null;
        InputStream inputStream = null;
        try {
            inputStream = this.getAssets().open(path);
            assetText = getString(inputStream);
            // The title is everything before the first newline and the content starts two
            // characters after it, skipping that newline and one more character: an asset holding
            // Title, a blank line and Body reads as Title\n\nBody\n, pos is 5, the title is Title
            // and the content is Body followed by a newline.
            int pos = assetText.indexOf("\n");
            String protoContent = assetText.substring(pos + 2);
            String protoTitle = assetText.substring(0, pos);
            str.add(protoTitle);
            str.add(protoContent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Decodes as UTF-8 line by line and appends a newline after every line, so CRLF endings become
     * LF and any non-empty result ends with a newline; a read error keeps the lines read so far,
     * and the stream is left open for the caller.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only logs and never closes this screen; the user
        // has to pick agree or exit.
        Log.e("tag:", "back");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An open dialog is cancelled when the activity pauses and the layouts are shown again, so
        // returning never finds them hidden with no dialog on top.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;

            setMainVisible(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running update is stopped before the manager reference is dropped.
        if (updateManager.isUpdating()) {
            updateManager.stopUpdate();
        }
        updateManager = null;
        // Frees the background bitmap, returning at once when no image was shown.
        hideLoadingView();
        // The static references go with this screen, unless a newer one already holds them.
        if (userProtoActivity == this) {
            userProtoActivity = null;
            bgLayout = null;
            contentLayout = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
