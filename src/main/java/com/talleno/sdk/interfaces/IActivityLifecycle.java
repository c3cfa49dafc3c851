/*
 * Declares the callbacks an Activity forwards to an SDK component, one per lifecycle, result,
 * intent, permission and input event. Each one receives the Activity that raised it, so one
 * implementation can serve several activities. The four boolean methods match Activity methods
 * whose return value says whether the event was consumed.
 */
package com.talleno.sdk.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface IActivityLifecycle {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Activity activity, Intent intent);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onBackPressed(Activity activity);

    boolean dispatchKeyEvent(Activity activity, KeyEvent event);

    boolean dispatchTouchEvent(Activity activity, MotionEvent ev);

    boolean onKeyDown(Activity activity,int keyCode, KeyEvent event);

    boolean onKeyUp(Activity activity,int keyCode, KeyEvent event);
}
