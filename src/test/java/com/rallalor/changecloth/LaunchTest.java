/*
 * Walks a first launch from the launcher intent through the splash and agreement screens into the
 * game screen, then checks what the game screen loads and which click events it posts.
 * startAndAgree builds each activity from the intent the previous one started, so every screen is
 * reached the way a real start reaches it. The second test drives calls from the page in a fixed
 * order and polls the collected click bodies until the expected steps arrive.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    /** From the launcher entry through the splash screen and the agreement, as a new user goes. */
    private static MainActivity startAndAgree() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = null;
        // Polls every 100 ms, at most 60 times, so the splash gets up to about 6 s to start its
        // next screen; the loop stops as soon as an intent appears.
        for (int i = 0; i < 60 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opens the next screen after 2 s", next);
        assertEquals(UserProtoActivity.class.getName(), next.getComponent().getClassName());

        // The agreement screen is built from the intent the splash started, not a fresh one, so it
        // sees the same extras a real start gives it.
        UserProtoActivity proto = Robolectric.buildActivity(UserProtoActivity.class, next).setup().get();
        Button agree = proto.findViewById(proto.getResources().getIdentifier("button2", "id", proto.getPackageName()));
        agree.performClick();
        Intent game = shadowOf(proto).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // Agreeing must also finish the agreement screen, so Back from the game cannot return to
        // it.
        assertTrue(proto.isFinishing());

        // The game activity is built from the started intent so it takes the launch path under
        // test.
        return Robolectric.buildActivity(MainActivity.class, game).setup().get();
    }

    @Test
    public void launcherOpensAgreementThenAgreeOpensGameLoadingEntryUrl() throws Exception {
        MainActivity main = startAndAgree();
        assertEquals(EntryUrlConfig.getEntryURL(), shadowOf(gameView(main)).getLastLoadedUrl());
    }

    @Test
    public void clickStreamSendsTheStartsStepsOnceThePageSetsItsUrl() throws Exception {
        MainActivity main = startAndAgree();
        // The page state, then the click URL, then sdkInit are sent in this order; the expected
        // step list below depends on the events that follow them.
        pageCalls(main, "@onState", "{\"state\":\"running\"}");
        pageCalls(main, "setInstallLogUrl", server.url("/click"));
        pageCalls(main, "sdkInit", "");

        List<String> events = new ArrayList<>();
        assertTrue(await(5000, () -> {
            // Each poll rebuilds the list from every body received so far, so it is cleared first
            // to avoid counting the same event twice.
            events.clear();
            for (String body : server.clicks) {
                JSONObject event = json(body);
                // Only events carrying this device's uuid are counted, which keeps clicks from
                // other tests or devices out of the sequence.
                if (event.optString("uuid").equals(DeviceInfoUtils.uuid)) {
                    events.add(event.optString("type") + ":" + event.optInt("step"));
                }
            }
            return events.size() >= 6;
        }));
        // The list must match exactly, in order and with the repeated "0:1", not merely contain
        // these steps.
        assertEquals(Arrays.asList("0:1", "0:1", "0:2", "1:1", "0:10", "0:11"), events);
    }
}
