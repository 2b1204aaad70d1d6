/*
 * Robolectric tests of favourites on both screens, run against a local portal whose request log
 * the assertions search. Adding must store a key of server name plus channel id and send set_fav,
 * and locked or duplicate channels are refused. The Favourites row must list the portal's
 * favourites in its order. Removing sends the server's remaining ids and reloads the list, and a
 * genre picked while the favourites load wins.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.primeplustv.Adapters.CustomeFavoriteAdapter;
import com.cyritor.primeplustv.Database.FavouriteDB;
import com.cyritor.primeplustv.Models.Channel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;

public class FavouritesTest extends ScreenTest {

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The touch screen long-press dialog's first button: add to or remove from the favourites. */
    static Button favouriteButton() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.movies_button);
    }

    @Test
    public void theTvAddsAChannelOnceAndNeverALockedOne() {
        VlcMyTvPlayerActivity tv = openLoaded(VlcMyTvPlayerActivity.class);
        longClickChannel(tv, 1);
        assertEquals("Add Channel", title(alert()));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The trailing & anchors the value: the query goes on with &JsHttpRequest, so "fav_ch=2&"
        // matches a list of just 2, not "2,7" or "20".
        waitFor(() -> requests("action=set_fav&fav_ch=2&").size() == 1);
        // "home2" is the server name "home" followed by channel id 2, the key format FavouriteDB
        // keeps.
        assertEquals(Arrays.asList("home2"), VlcMyTvPlayerActivity.fav.allChannels());
        longClickChannel(tv, 1);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second add of the same channel only toasts, and the list checked at the end still
        // holds one key.
        waitFor(() -> "Channel Already Added.".equals(ShadowToast.getTextOfLatestToast()));
        longClickChannel(tv, 2);
        // Row 2 is locked: the toast follows the long press directly, with no add dialog.
        assertEquals("Cannot add lock channel to favorites.", ShadowToast.getTextOfLatestToast());
        longClickChannel(tv, 3);
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !alert().isShowing());
        clickChannel(tv, 3);
        assertEquals("News 4", playingChannel(tv).channelName());
        assertEquals(Arrays.asList("home2"), VlcMyTvPlayerActivity.fav.allChannels());
    }

    @Test
    public void theTouchScreenAddsAChannelOnceAndNeverALockedOne() {
        VlcMobileTvActivity mobile = openLoaded(VlcMobileTvActivity.class);
        longClickChannel(mobile, 1);
        assertEquals("Add To Favourites", favouriteButton().getText().toString());
        favouriteButton().performClick();
        assertEquals("Channel Added to Favourites.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> requests("action=set_fav&fav_ch=2&").size() == 1);
        longClickChannel(mobile, 1);
        favouriteButton().performClick();
        assertEquals("Channel Already Added.", ShadowToast.getTextOfLatestToast());
        longClickChannel(mobile, 2);
        favouriteButton().performClick();
        assertEquals("Cannot add lock channel to favorites.", ShadowToast.getTextOfLatestToast());
        longClickChannel(mobile, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        clickChannel(mobile, 3);
        assertEquals("News 4", playingChannel(mobile).channelName());
        assertEquals(Arrays.asList("home2"), VlcMobileTvActivity.fav.allChannels());
    }

    @Test
    public void theFavouritesRowListsThePortalsFavouritesAndZappingWalksThem() {
        // The portal's favourites are set directly with a fresh token, 7 then 2, before either
        // screen opens.
        StalkerProtocol.sendFavChannels(ACTIVE_MAC, portalAddress(), StalkerProtocol.getBearer(ACTIVE_MAC, portalAddress()), "7,2");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            // Row 1 of the category list is Favourites, by getCategoriesString's order.
            click(field(activity, "catsList"), 1);
            waitFor(() -> channels.getAdapter() instanceof CustomeFavoriteAdapter && channels.getAdapter().getCount() == 2);
            TextView name = channels.getAdapter().getView(0, null, channels).findViewById(R.id.chan_name);
            assertEquals("News 7", name.getText().toString());
            clickChannel(activity, 0);
            ReflectionHelpers.callInstanceMethod(activity, "enterFullscreen");
            // Up from the first favourite moves to the second. A second press at the last
            // favourite leaves it playing, so zapping walks only the favourites and does not wrap.
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            assertEquals("News 2", playingChannel(activity).channelName());
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            assertEquals("News 2", playingChannel(activity).channelName());
        }
    }

    @Test
    public void removingAFavouriteSendsOnlyThisServersOtherIdsAndReloadsTheList() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            FavouriteDB fav = field(activity, "fav");
            // FavouriteDB persists across the loop's screens, so the other servers' keys, which do
            // not start with "home", are seeded only once.
            if (fav.allChannels().isEmpty()) {
                fav.addChannel("other5");
                fav.addChannel("x3");
            }
            fav.addChannel("home7");
            fav.addChannel("home2");
            StalkerProtocol.sendFavChannels(ACTIVE_MAC, portalAddress(), StalkerThread.getAuth(), "7,2");
            ListView channels = field(activity, "chanList");
            click(field(activity, "catsList"), 1);
            waitFor(() -> channels.getAdapter() instanceof CustomeFavoriteAdapter && channels.getAdapter().getCount() == 2);
            // Each pair is the expected set_fav text and the rows left. Removing 7 sends 2 and
            // leaves one row; removing 2 then sends an empty list and leaves none.
            String[][] removals = {{"fav_ch=2&", "1"}, {"fav_ch=&", "0"}};
            for (String[] removal : removals) {
                String sent = removal[0];
                // The request log spans all screens, so the count is compared with its value
                // before this removal.
                int before = requests(sent).size();
                longClickChannel(activity, 0);
                // The TV screen removes through the dialog's negative button; on the touch screen
                // the first button reads Remove for a favourite.
                if (screen == VlcMyTvPlayerActivity.class) {
                    assertEquals("Remove Channel", title(alert()));
                    alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    assertEquals("Remove From Favourites", favouriteButton().getText().toString());
                    favouriteButton().performClick();
                }
                waitFor(() -> requests(sent).size() == before + 1);
                waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == Integer.parseInt(removal[1]));
            }
            // Only this server's keys are removed; the other servers' keys stay, in their order.
            assertEquals(Arrays.asList("other5", "x3"), fav.allChannels());
        }
    }

    @Test
    public void aCategoryChosenWhileTheFavouritesLoadKeepsItsList() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            List<?> downloads = field(activity, "downloads");
            // the portal answers no request while its log is held
            synchronized (portal.requests) {
                // Both clicks happen while the portal is held, so the favourites load is still
                // pending when row 3, the third genre, is chosen.
                click(field(activity, "catsList"), 1);
                click(field(activity, "catsList"), 3);
            }
            // The log keeps earlier screens' requests, so the first screen expects one request for
            // genre 3's first page and the second expects two; the screen's downloads list must
            // also have emptied.
            waitFor(() -> requests("genre=3&p=1").size() == SCREENS.indexOf(screen) + 1 && downloads.isEmpty());
            // The genre's channels, not the late favourites, end up in both the list and
            // currentChannels.
            assertEquals("Sports 1", ((Channel) channels.getAdapter().getItem(0)).channelName());
            assertEquals(8, ((Vector<?>) field(activity, "currentChannels")).size());
        }
    }
}
