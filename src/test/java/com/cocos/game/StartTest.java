/*
 * Starts the app the way Android would, from its manifest, and checks that App.instance,
 * AppActivity.sActivity and GlobalObject all hold the objects Robolectric created. It then checks
 * a fresh install's location status and that an analytics event reaches a local ingestion server.
 * It prints what it finds so the start can be followed in the test output.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.cocos.lib.GlobalObject;
import com.posthog.PostHog;

import ingestion.PostHogIngestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: the app as Android starts it, from the project's own manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheAppAndLocationAnswersScripts() throws Exception {
        // Analytics go to the ingestion stand-in, which prints each event it receives.
        PostHogIngestion server = new PostHogIngestion();
        // Must be set before EventReport.init below, which sends to this host.
        System.setProperty("posthog.host", server.host());
        ScriptSide script = new ScriptSide();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", launcher: " + script.activity.getClass().getName()
                + ", channel: " + AppActivity.getChannel());

        assertSame(RuntimeEnvironment.getApplication(), App.instance);
        assertSame(script.activity, AppActivity.sActivity);
        assertSame(script.activity, GlobalObject.getActivity());
        assertSame(script.activity, GlobalObject.getContext());

        script.send("checkPermission");
        System.out.println("checkPermission -> " + script.last());
        // A fresh install has neither permission nor a rationale to show, which reads as
        // not_determined.
        assertEquals("onLocationPermissionStatus not_determined", script.last());

        // What the game's scripts do at start for analytics.
        EventReport.init("phc_start");
        EventReport.captureEvent("app_start", "{}");
        EventReportTest.await(server, "app_start", null);
        // Closes the SDK and the server, as EventReportTest's tearDown does, so neither carries
        // into other tests.
        PostHog.Companion.close();
        server.stop();
    }
}
