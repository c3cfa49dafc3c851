package com.talleno.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.jt.domain.JtDomainCallback;
import com.talleno.sdk.common.constants.XgLocalSaveHelper;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.server.ChannelManager;

/**
 * Domain lookup result handler that records the domain URL and then starts the channel init.
 */
class XgSdk$1 implements JtDomainCallback {

    final XgSdk owner;
    final Activity activity;
    final XgCallback callback;



    XgSdk$1(XgSdk xgsdk,Activity activity,XgCallback callback){
        owner = xgsdk;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(String result){
        if(TextUtils.isEmpty(result)){
            // An empty result is stored as an empty URL rather than left unset.
            XgLocalSaveHelper.getInstance().setDomainUrl("");
        }else {
            result = "https://" + result;
            XgLocalSaveHelper.getInstance().setDomainUrl(result);
        }
        // Init runs in both branches and only after the URL is saved.
        ChannelManager.getInstance().init(activity,callback);
    }
}
