/*
 * Checks, for each screen in SCREENS, that opening the programme guide for row 1 (News 2) sends a
 * request for TvGuideActivity carrying that channel, and that coming back from the guide restarts
 * playback. openGuide drives each screen the way its user would: on the TV screen, a selection
 * followed by the menu key; on the touch screen, a long click and the dialog's series button,
 * which also stops the player. Both tests start from openLoaded, so the first page of channels is
 * listed before any row is clicked. The second test feeds a cancelled result back and steps the
 * main looper clock to time the replay.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.primeplustv.Models.Channel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class GuideTest extends ScreenTest {

    /** Opens the guide as each screen does for News 2 (row 1), playing it first; returns the request sent. */
    static ShadowActivity.IntentForResult openGuide(Activity screen) {
        // The list is private to the screens and is read by reflection; row 1 is the second
        // channel, News 2.
        ListView channels = field(screen, "chanList");
        // Clicking first makes News 2 the playing channel, so it is the channel the guide request
        // carries.
        clickChannel(screen, 1);
        if (screen instanceof VlcMyTvPlayerActivity) {
            // Calls the list's selection listener directly to mark row 1 as selected, then sends
            // only the menu key's down event.
            channels.getOnItemSelectedListener().onItemSelected(channels, null, 1, 1);
            screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        } else {
            // On the touch screen a long click opens a dialog, and that dialog's series button
            // starts the guide.
            longClickChannel(screen, 1);
            ShadowDialog.getLatestDialog().findViewById(R.id.series_button).performClick();
            // Playback must already be stopped once the guide is asked for from the touch screen.
            assertFalse(((MediaPlayer) field(screen, "mMediaPlayer")).isPlaying());
        }
        // Robolectric records each activity started for a result; this returns the next one, which
        // the tests check or answer.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void menuOnTheTvAndTheGuideButtonOnTheTouchScreenShowTheChannelsProgrammes() {
        for (Class<? extends Activity> screen : SCREENS) {
            ShadowActivity.IntentForResult request = openGuide(openLoaded(screen));
            // The second test delivers its result back under this same request code.
            assertEquals(7, request.requestCode);
            assertEquals(TvGuideActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(2, ((Channel) request.intent.getSerializableExtra("currentChannelObj")).channelId());
            // Builds the guide from the very intent the screen sent, so the guide reads the
            // channel from the same extra.
            TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class, request.intent).setup().get();
            assertEquals("News 2", ((TextView) guide.findViewById(R.id.guide_channel_name)).getText().toString());
            ListView programmes = guide.findViewById(R.id.guide_list);
            // The guide loads its programmes in the background; waitFor idles the main looper
            // until three rows have arrived.
            waitFor(() -> programmes.getAdapter().getCount() == 3);
            assertEquals("2026-12-16 18:00:00 - News 2 Morning Show", programmes.getAdapter().getItem(0));
            guide.onBackPressed();
            assertEquals(true, guide.isFinishing());
        }
    }

    @Test
    public void backFromTheGuideReplaysTheChannelTwoSecondsLater() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ShadowActivity.IntentForResult request = openGuide(activity);
            MediaPlayer before = field(activity, "mMediaPlayer");
            // receiveResult matches the recorded intent to its request code and delivers
            // RESULT_CANCELED, as pressing back in the guide would.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
            // After 1900 ms of looper time the screen still holds the same player, so the replay
            // has not happened yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
            assertSame(before, field(activity, "mMediaPlayer"));
            // Another 200 ms brings the total to 2100 ms, past the two-second delay, so a new
            // player must now exist.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            MediaPlayer after = field(activity, "mMediaPlayer");
            assertNotSame(before, after);
            assertEquals(true, after.isPlaying());
            assertEquals("http://stream.invalid/live/2.ts", after.getMedia().getUri().toString());
        }
    }
}
