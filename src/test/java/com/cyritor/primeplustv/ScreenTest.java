package com.cyritor.primeplustv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.primeplustv.Database.FavouriteDB;
import com.cyritor.primeplustv.Models.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the portal stand-in of stubs/ for each test, and opens the screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    static final String ACTIVE_MAC = "00:1A:79:00:00:01";
    static final String LOGIN_MAC = "00:1A:79:00:00:02";
    static final String EXPIRED_MAC = "00:1A:79:00:00:03";
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(VlcMyTvPlayerActivity.class, VlcMobileTvActivity.class);

    PortalServer portal;
    ActivityController<? extends Activity> controller;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0, "stubs/portal/portal-data.json");
    }

    @After
    public void stopPortal() throws Exception {
        // A request still under way when the portal stops may never be answered, and would hold
        // the AsyncTask queue of the next test: let the queue drain and the requests stop first.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        for (int seen = -1; seen != portal.requests.size(); Thread.sleep(100)) {
            seen = portal.requests.size();
        }
        portal.stop();
        // the screens keep their favourites database in a static; this test's belongs to its application
        for (FavouriteDB fav : new FavouriteDB[]{VlcMyTvPlayerActivity.fav, VlcMobileTvActivity.fav}) {
            if (fav != null) {
                fav.close();
            }
        }
        VlcMyTvPlayerActivity.fav = null;
        VlcMobileTvActivity.fav = null;
    }

    String portalAddress() {
        return "http://127.0.0.1:" + portal.getPort();
    }

    /** An address on this machine where nothing answers. */
    static String silentAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Fills the main screen's form, presses the screen's button and returns the Intent it sent. */
    static Intent connect(Class<? extends Activity> screen, String address, String mac, String login, String password) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((EditText) home.findViewById(R.id.server_name)).setText("home");
        ((EditText) home.findViewById(R.id.portal_url)).setText(address);
        ((EditText) home.findViewById(R.id.mac)).setText(mac);
        ((EditText) home.findViewById(R.id.login)).setText(login);
        ((EditText) home.findViewById(R.id.password)).setText(password);
        home.findViewById(screen == VlcMyTvPlayerActivity.class ? R.id.tv_button : R.id.mobile_button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        controller = started;
        return started.get();
    }

    /** Opens screen on the stand-in's active account and waits for the first page of "All". */
    <T extends Activity> T openLoaded(Class<T> screen) {
        T activity = open(screen, connect(screen, portalAddress(), ACTIVE_MAC, "", ""));
        ListView channels = field(activity, "chanList");
        waitFor(() -> channels.getAdapter() != null);
        return activity;
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static CharSequence text(Object screen, String name) {
        return ((TextView) field(screen, name)).getText();
    }

    static void click(ListView list, int row) {
        list.performItemClick(null, row, row);
    }

    static void clickChannel(Object screen, int row) {
        click(field(screen, "chanList"), row);
    }

    static void longClickChannel(Object screen, int row) {
        ListView channels = field(screen, "chanList");
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, row, row);
    }

    static Channel playingChannel(Object screen) {
        return field(screen, "playingChannel");
    }

    /** The stand-in's requests that contain part. */
    List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        synchronized (portal.requests) {
            for (String request : portal.requests) {
                if (request.contains(part)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Answers the latest PIN dialog with nothing, with a wrong PIN, then with the profile's PIN. */
    static void answerPinDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.lock_et);
        Button ok = dialog.findViewById(R.id.lock_ok_button);
        ok.performClick();
        assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());
        pin.setText("4321");
        ok.performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        pin.setText("1234");
        ok.performClick();
        assertFalse(dialog.isShowing());
    }

    /** Runs the main looper's due tasks until condition holds, while the screens' threads work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
