/*
 * Checks that a claim link opened from outside the app reaches the claim screen. The link screen
 * starts the splash, the splash's started intent is built and run with `classOf`, and the intent
 * the splash then starts is checked for the claim screen and claim id 1001.
 */
package com.zalrotia.hellolive_app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.zalrotia.TestServer;
import com.zalrotia.hellolive_app.activities.LvgOpenLinkActivity;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link to a claim, opened from outside the app, goes through the splash to that claim.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void claimLinkOpensTheClaimThroughTheSplash() throws Exception {
        // The server must be running before any screen opens, since the splash is driven against
        // it.
        TestServer.start();
        // The app setting's agree flag is switched on before the link is opened, so this path runs
        // with it already set.
        CommonSingleton.getInstance().getAppSetting().setAgree(true);
        // The `json` query parameter carries the claim id that the last assertion expects, 1001.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://live.insurer.example/link?action=ticket_view&json=%7B%22id%22%3A1001%7D"));

        // `getNextStartedActivity` pops the intent this screen started, which is the splash.
        Robolectric.buildActivity(LvgOpenLinkActivity.class, link).setup();
        Intent splash = shadowOf((Application) LvgApplication.getContext()).getNextStartedActivity();
        // The splash's class is read from its intent rather than named here, so this line follows
        // whichever screen the link screen chose.
        Robolectric.buildActivity(classOf(splash), splash).setup();
        TestServer.await(() -> true);
        Intent claim = shadowOf((Application) LvgApplication.getContext()).getNextStartedActivity();

        assertEquals(LvgClaimDetailActivity.class.getName(), claim.getComponent().getClassName());
        // The id travels as the int extra `claimIdBundle`; the default of 0 would mean the extra
        // was missing.
        assertEquals(1001, claim.getIntExtra("claimIdBundle", 0));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked: a started component that is not an Activity gets past it and
        // fails only when Robolectric builds it.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
