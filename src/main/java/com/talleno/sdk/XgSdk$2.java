package com.talleno.sdk;

import android.app.Activity;
import android.widget.Toast;

class XgSdk$2 implements Runnable  {
    final Activity activity;
    final XgSdk owner;
    XgSdk$2(XgSdk xgkk, Activity activity){
        owner = xgkk;
        this.activity = activity;
    }
    @Override
    public void run() {

        // Toast.show needs a thread with a Looper, so run this on the UI thread.
        Toast.makeText(activity, "初始化失败!", Toast.LENGTH_LONG).show();
    }
}
