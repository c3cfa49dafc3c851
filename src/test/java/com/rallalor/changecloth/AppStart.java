/*
 * Runs the app's launch path as a standalone JUnit program and prints the simple name of each
 * screen reached. main discards standard error, runs the single test, prints any failures, and
 * exits with 0 on success or 1 on failure. The test builds each activity from the intent the
 * previous one started, so the screens must follow in that order.
 */
package com.rallalor.changecloth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The app's start in its host, Robolectric: the launcher entry opens the splash screen, its timer
 * opens the agreement screen, the agree button opens the game screen, which loads the game page.
 * The stand-in server runs behind the JVM's proxy setting. Prints each activity reached and the
 * URL that the game view loads.
 */
public class AppStart extends AppTestBase {
    public static void main(String[] args) {
        // Discarding standard error leaves only what the test prints to standard output.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Result result = new JUnitCore().run(AppStart.class);
        if (!result.wasSuccessful()) {
            System.out.println("start failed: " + result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        System.out.println(splash.getClass().getSimpleName());
        Intent next = null;
        // The splash screen starts its successor on a timer. The loop polls every 50 ms with no
        // time limit until that intent is recorded.
        while (next == null) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        UserProtoActivity proto = Robolectric.buildActivity(UserProtoActivity.class, next).setup().get();
        System.out.println(proto.getClass().getSimpleName());
        // The button is looked up by resource name at run time, so renaming button2 in the layout
        // leaves agree null and the click throws.
        Button agree = proto.findViewById(proto.getResources().getIdentifier("button2", "id", proto.getPackageName()));
        agree.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(proto).getNextStartedActivity()).setup().get();
        System.out.println(main.getClass().getSimpleName());
        // getLastLoadedUrl shows the address the game screen loaded when it was created.
        System.out.println("game view loads " + shadowOf(gameView(main)).getLastLoadedUrl());
    }
}
