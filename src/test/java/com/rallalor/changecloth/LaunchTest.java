package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensAgreementThenAgreeOpensGameLoadingEntryUrl() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = null;
        for (int i = 0; i < 60 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opens the next screen after 2 s", next);
        assertEquals(UserProtoActivity.class.getName(), next.getComponent().getClassName());

        UserProtoActivity proto = Robolectric.buildActivity(UserProtoActivity.class, next).setup().get();
        Button agree = proto.findViewById(proto.getResources().getIdentifier("button2", "id", proto.getPackageName()));
        agree.performClick();
        Intent game = shadowOf(proto).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(proto.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        assertEquals(EntryUrlConfig.getEntryURL(), shadowOf(gameView(main)).getLastLoadedUrl());
    }
}
