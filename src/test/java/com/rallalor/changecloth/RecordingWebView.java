/*
 * A Robolectric shadow for WebView that adds each script passed to evaluateJavascript to one
 * shared list and then lets the normal shadow handle the call. Because the list is static, it
 * gathers scripts from every web view, and tests clear it between cases.
 */
package com.rallalor.changecloth;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every script the app evaluates in its web views, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * A copy-on-write list, so a test can iterate it while another thread adds scripts; it lives
     * for the whole run unless a test clears it.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
