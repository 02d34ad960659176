package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valletec.match.matchtemplate.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the app from its launcher and prints the screen it settles on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppHost.backend();
    }

    @AfterClass
    public static void stopBackend() {
        AppHost.stopBackend();
    }

    @Test
    public void launchShowsTheEventsMainScreen() {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        System.out.println(host.screen());
        assertTrue(activity instanceof MainActivity);
    }
}
