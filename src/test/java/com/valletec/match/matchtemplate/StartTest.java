package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start, from the launcher to the event's main screen, printed as text. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopBackend() {
        AppHost.stop();
    }

    @Test
    public void launchSyncsTheEventAndOpensItsMainScreen() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        String screen = host.screen();
        System.out.println(screen);

        assertTrue(activity instanceof MainActivity);
        assertEquals(Integer.valueOf(101), MatchApplication.getInstance().getCurrentEventId());
        assertEquals(1, ConferencesDataHelper.getInstance(activity).getCount());
        // the drawer's items from the stored menu items, and the agenda as the default screen
        assertTrue(screen, screen.contains("Sessions") || screen.contains("Agenda"));
        assertTrue(screen, screen.contains("Opening Keynote"));
    }
}
