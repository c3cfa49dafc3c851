/*
 * Shows a splash image from the app assets, centered and scaled to the screen, records
 * click-stream step 1, then opens UserProtoActivity after a delay and finishes itself. Layout,
 * view and animation ids are all looked up by name at runtime. onCreate initializes
 * DeviceInfoUtils before building the image view because the positioning reads its width, height
 * and scale values. onDestroy stops the pending hand-off and releases the image.
 */
package com.rallalor.changecloth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    private Bitmap launchScreenImage = null;
    private ImageView launchScreenImageView = null;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceInfoUtils.initScreenSizeInfo(this);
        setContentView(getResource("activity_splash", "layout"));
        showLoadingView();

        ClickStreamUtils.clickByStep(1);

        overridePendingTransition(getResource("splash_fade_in", "anim"),
                getResource("splash_fade_out", "anim"));

        // After 2000 ms the task runs on the Timer's own thread, not the main thread, and hands
        // off to UserProtoActivity. Leaving the screen before then cancels it (onDestroy).
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startUserProtoActivity();
            }
        }, 2000);
    }

    private void startUserProtoActivity() {
        Intent i = new Intent(this, UserProtoActivity.class);
        startActivity(i);
        this.finish();
    }

    private void showLoadingView() {
        // If splash.jpg cannot be opened, the screen shows only the layout, with no image.
        InputStream is = getAssetsInputStream("splash.jpg");
        if (is == null) {
            return;
        }

        FrameLayout rootLayout = findViewById(getResource("rootLayout", "id"));
        launchScreenImage = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        launchScreenImageView = new ImageView(this);
        launchScreenImageView.setImageBitmap(launchScreenImage);
        // Pivot values are in pixels, so scaling grows the view from near its top-left corner. The
        // offsets below center the scaled size: for example, a screen width of 1080 and an image
        // width of 720 at scale 1.5 give x = (1080 - 1080) / 2 = 0.
        launchScreenImageView.setPivotX(0.5f);
        launchScreenImageView.setPivotY(0.5f);
        launchScreenImageView.setX((DeviceInfoUtils.widthPixels - launchScreenImage.getWidth() * DeviceInfoUtils.resScale) / 2f);
        launchScreenImageView.setY((DeviceInfoUtils.getWinHeight() - launchScreenImage.getHeight() * DeviceInfoUtils.resScale) / 2f);
        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER);
        launchScreenImageView.setScaleX(DeviceInfoUtils.resScale);
        launchScreenImageView.setScaleY(DeviceInfoUtils.resScale);

        // The view keeps the bitmap's own pixel size and reaches its on-screen size only through
        // scaleX and scaleY. Index 0 places it beneath the layout's other children.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(launchScreenImage.getWidth(), launchScreenImage.getHeight());
        rootLayout.addView(launchScreenImageView, 0, layoutParams);
    }

    private void hideLoadingView() {
        // There is nothing to release when no image was shown.
        if (launchScreenImageView == null) {
            return;
        }
        Drawable bkgDrawable = launchScreenImageView.getDrawable();

        // Detaching the drawable and its callback before recycle keeps the view from drawing a
        // recycled bitmap.
        launchScreenImageView.setImageDrawable(null);
        bkgDrawable.setCallback(null);
        launchScreenImageView = null;

        launchScreenImage.recycle();
        launchScreenImage = null;
    }

    private InputStream getAssetsInputStream(String fileName) {
        InputStream is = null;
        try {
            is = getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Returns 0 when the package has no resource of that name and type.
     */
    private int getResource(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        hideLoadingView();
    }
}
