package com.rallalor.changecloth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.talleno.sdk.common.constants.FileHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.StandInServer;

/** sdkInit when the gateway announces an SDK update: download, progress, then the installer. */
public class SdkUpdateTest extends AppTestBase {
    private static byte[] apk;

    @BeforeClass
    public static void serveUpdate() throws Exception {
        server.stop();
        apk = new byte[200_000];
        new Random(7).nextBytes(apk);
        File update = new File(Files.createTempDirectory("update").toFile(), "changecloth-2.apk");
        Files.write(update.toPath(), apk);
        server = new StandInServer(0, gameFolder, update);
        server.start();
        server.useAsProxy();
    }

    @Test
    public void announcedUpdateDownloadsThenInstallerOpensForThatFile() throws Exception {
        MainActivity activity = openGameScreen();
        pageCalls(activity, "sdkInit", "");

        assertTrue(await(10000, () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown instanceof AlertDialog && shown.isShowing() && !(shown instanceof ProgressDialog);
        }));
        File file = new File(FileHelper.apkPath);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(gameCallNames().contains("onSdkInitSuccess"));

        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.rallalor.changecloth.fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith(file.getName()));
    }

    @Test
    public void updateThatCannotBeWrittenClosesTheProgressDialog() throws Exception {
        MainActivity activity = openGameScreen();
        // a file where the update's folder should be: the download can't write the update
        new File(Environment.getExternalStorageDirectory(), activity.getPackageName()).createNewFile();
        pageCalls(activity, "sdkInit", "");

        assertTrue(await(10000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(await(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }
}
