/*
 * Shows a prompt that cannot be cancelled and, once the user confirms, hands the downloaded APK to
 * the system installer through a content URI from FileProvider.
 */
package com.talleno.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 询问后调起系统安装器安装下载好的 APK
 */
public class InstallDialog {

    public void show(final Activity activity, final String apkPath) {
        // With cancelling off and only a positive button, back presses and outside taps cannot
        // dismiss the prompt, so it stays up until install is chosen.
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("新版本已下载完成，是否立即安装？")
                .setCancelable(false)
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        install(activity, apkPath);
                    }
                })
                .show();
    }

    private void install(Activity activity, String apkPath) {
        // The authority must match a FileProvider declared in the manifest as package name plus
        // .fileprovider. The path must also lie under one of its configured roots, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in a task
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
