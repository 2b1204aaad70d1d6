/*
 * Checks that every screen in SCREENS, when connected with the portal address and the active MAC,
 * gets an intent for itself, stores that host and MAC in StalkerThread, drops the earlier token
 * and names the server "home", and then opens with its root view.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest extends ScreenTest {

    @Test
    public void eachButtonOpensItsScreenOnTheEnteredPortal() {
        // This token is set first so that the assertNull below shows connecting clears a previous
        // server's token.
        StalkerThread.setAuth("token of an earlier server");
        for (Class<? extends Activity> screen : SCREENS) {
            Intent intent = connect(screen, portalAddress(), ACTIVE_MAC, "", "");
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            assertEquals(portalAddress(), StalkerThread.getHost());
            assertEquals(ACTIVE_MAC, StalkerThread.getMac());
            assertNull(StalkerThread.getAuth());
            assertEquals("home", com.cyritor.primeplustv.Config.Constants.connectedServerName);
            Activity activity = open(screen, intent);
            // The player screen is looked up by a different root layout id from the other screens.
            assertNotNull(activity.findViewById(screen == VlcMyTvPlayerActivity.class ? R.id.top_relative_layout : R.id.main_rel));
        }
    }
}
