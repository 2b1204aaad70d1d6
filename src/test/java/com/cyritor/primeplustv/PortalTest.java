/*
 * Checks the portal protocol and how both screens use it: login with an account name and password,
 * the category list, channel paging, the PIN for a censored category, the error dialog for an
 * expired account or an address where nothing answers, replacing a refused token, and the
 * last-error status. Some tests call StalkerProtocol directly with ACTIVE_MAC and the local
 * portal's address. The rest open screens through the shared base class and read their private
 * lists by reflection, while the portal logs each request. Holding the lock on portal.requests
 * stops the portal from answering, which lets a test fix the order in which a page answer and a
 * category click happen.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.primeplustv.Models.Category;
import com.cyritor.primeplustv.Models.Channel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PortalTest extends ScreenTest {

    /**
     * Reads each adapter item as a String; it is only used on the category list, whose rows are
     * names.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void openingAScreenLogsInAndListsAllFavouritesAndTheGenres() {
        for (Class<? extends Activity> screen : SCREENS) {
            // Connecting with a login and password makes the screen send do_auth.
            Activity activity = open(screen, connect(screen, portalAddress(), LOGIN_MAC, "viewer", "secret"));
            ListView channels = field(activity, "chanList");
            // The adapter is set only once the first page has arrived.
            waitFor(() -> channels.getAdapter() != null);
            assertEquals(Arrays.asList("All", "Favourites", "News", "Sports", "Movies", "Adult"), rows(field(activity, "catsList")));
            // The 32 rows are All's total, although only the first page of 14 channels is loaded.
            assertEquals(32, channels.getAdapter().getCount());
            assertEquals("News 1", ((Channel) channels.getAdapter().getItem(0)).channelName());
            assertEquals(14, ChannelManager.getChannelList().size());
        }
        // One do_auth request per screen.
        assertEquals(2, requests("action=do_auth&login=viewer&password=secret").size());
    }

    @Test
    public void aCategoryShowsItsChannelsAndARowPastTheLoadedOnesFetchesItsPage() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            // Category row 2 is News, with 16 channels in total.
            click(field(activity, "catsList"), 2);
            waitFor(() -> channels.getAdapter().getCount() == 16);
            assertEquals("News 14", ((Channel) channels.getAdapter().getItem(13)).channelName());
            // Row 14 lies past the first page of 14 (rows 0 to 13), so it is null, and asking for
            // it starts the fetch of page 2.
            assertNull(channels.getAdapter().getItem(14));
            waitFor(() -> channels.getAdapter().getItem(15) != null);
            assertEquals("News 16", ((Channel) channels.getAdapter().getItem(15)).channelName());
        }
        // One page-2 request of News per screen.
        assertEquals(2, requests("genre=2&p=2").size());
    }

    @Test
    public void aCensoredCategoryAsksForTheParentalPin() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            // Row 5 is Adult, which is censored, so its channels are listed only after the PIN.
            click(field(activity, "catsList"), 5);
            answerPinDialog();
            waitFor(() -> channels.getAdapter().getCount() == 4);
            assertEquals("Adult 1", ((Channel) channels.getAdapter().getItem(0)).channelName());
        }
    }

    @Test
    public void anExpiredAccountOrASilentPortalGetsItsDialogAndClosingItClosesTheScreen() throws Exception {
        // Each case gives an address, a MAC and the expected dialog title.
        String[][] cases = {{portalAddress(), EXPIRED_MAC, "Account Expired"}, {silentAddress(), ACTIVE_MAC, "Error "}};
        for (Class<? extends Activity> screen : SCREENS) {
            for (String[] c : cases) {
                Activity activity = open(screen, connect(screen, c[0], c[1], "", ""));
                // errorDialog is set once the failed login reaches the screen.
                waitFor(() -> field(activity, "errorDialog") != null);
                AlertDialog dialog = field(activity, "errorDialog");
                assertEquals(c[2], ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
                // The positive button closes the dialog, and the screen finishes with it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                waitFor(activity::isFinishing);
            }
        }
    }

    @Test
    public void aTokenThePortalNoLongerKnowsIsReplacedAndTheRequestRetried() {
        for (Class<? extends Activity> screen : SCREENS) {
            Intent intent = connect(screen, portalAddress(), ACTIVE_MAC, "", "");
            // Connecting first, then overwriting the stored token, makes the screen start with a
            // token the portal does not know.
            StalkerThread.setAuth("forgotten");
            Activity activity = open(screen, intent);
            ListView channels = field(activity, "chanList");
            waitFor(() -> channels.getAdapter() != null);
            // Six categories shown means the retried request succeeded with a new token.
            assertEquals(6, ((ListView) field(activity, "catsList")).getAdapter().getCount());
            assertNotEquals("forgotten", StalkerThread.getAuth());
        }
        // get_genres is sent twice per screen, once refused and once retried, so four in all.
        assertEquals(4, requests("action=get_genres").size());
    }

    @Test
    public void channelPagesAreReadAndAppendedToTheirCategoryInOrder() {
        String token = StalkerProtocol.getBearer(ACTIVE_MAC, portalAddress());
        // The first genre returned is All.
        Category all = StalkerProtocol.getGenres(ACTIVE_MAC, portalAddress(), token).get(0);
        Vector<Channel> first = StalkerProtocol.getChannelsOfCat(ACTIVE_MAC, portalAddress(), token, all, 0, 1);
        assertEquals(14, first.size());
        // The total and the page size both come from the answer to the first page.
        assertEquals(32, all.getTotalItems());
        assertEquals(14, all.getMaxPageItems());
        Channel news2 = first.get(1);
        // News 2 keeps its raw command with the prefix word, and carries link id 102, which the
        // play log reports.
        assertEquals(Arrays.asList(2, "News 2", "2", "ffmpeg http://stream.invalid/live/2.ts", "1", 102, false, false),
                Arrays.asList(news2.channelId(), news2.channelName(), news2.channelNumber(), news2.streamUrl(),
                        news2.getArchive(), news2.getChannelLinkId(), news2.isCensored(), news2.useTmpLink()));
        assertTrue(first.get(2).isCensored());
        assertTrue(first.get(4).useTmpLink());
        // a page that does not follow the loaded ones is returned, but not put at a wrong position
        assertEquals(4, StalkerProtocol.getChannelsOfCat(ACTIVE_MAC, portalAddress(), token, all, 2, 3).size());
        // The page returned above was not appended, so All still holds only the first 14 channels.
        assertEquals(14, all.getChannels().size());
        StalkerProtocol.getChannelsOfCat(ACTIVE_MAC, portalAddress(), token, all, 1, 3);
        // After this call All holds all 32 channels in order, the last one having id 32.
        assertEquals(32, all.getChannels().size());
        assertEquals(32, all.getChannels().get(31).channelId());
        // Zero after a run of successful requests.
        assertEquals(0, StalkerProtocol.getLastError());
    }

    @Test
    public void lastErrorIsTheStatusOfARefusedRequestAndNonzeroWhenNothingAnswers() throws Exception {
        // A refused token yields an empty list, with the HTTP status 403 kept as the last error.
        assertTrue(StalkerProtocol.getGenres(ACTIVE_MAC, portalAddress(), "unknown").isEmpty());
        assertEquals(403, StalkerProtocol.getLastError());
        // With nothing answering, no token comes back and the last error is nonzero.
        assertNull(StalkerProtocol.getBearer(ACTIVE_MAC, silentAddress()));
        assertNotEquals(0, StalkerProtocol.getLastError());
        // getProfiles itself returns a nonzero status here.
        assertNotEquals(0, StalkerProtocol.getProfiles(ACTIVE_MAC, silentAddress(), null, null));
        assertNotEquals(1, com.cyritor.primeplustv.Config.Constants.stalkerProtocolStatus);
    }

    @Test
    public void aRowOfAllAsksForThePageThatHoldsIt() {
        VlcMyTvPlayerActivity tv = openLoaded(VlcMyTvPlayerActivity.class);
        // chanList is read directly on the TV screen; its adapter shows All with its 32 rows.
        ListAdapter rows = tv.chanList.getAdapter();
        assertEquals("News 14", ((Channel) rows.getItem(13)).channelName());
        // Row 27 is the last row of page 2; asking for it fetches that page only.
        assertNull(rows.getItem(27));
        waitFor(() -> ChannelManager.getChannelList().size() == 28);
        assertEquals(1, requests("genre=*&p=2").size());
        assertEquals(0, requests("genre=*&p=3").size());
        // Row 28 is the first row of page 3, so it is null and asking for it starts that page's
        // fetch.
        assertNull(rows.getItem(28));
        waitFor(() -> rows.getItem(31) != null);
        // The last row, 31, is Adult 4.
        assertEquals("Adult 4", ((Channel) rows.getItem(31)).channelName());
    }

    @Test
    public void aPageJoinsTheListOnlyInOrderAndWhileItsCategoryIsShown() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            // downloads holds the page fetches still under way.
            List<?> downloads = field(activity, "downloads");
            // the last page, asked for before the second, is put at no position
            assertNull(channels.getAdapter().getItem(30));
            waitFor(downloads::isEmpty);
            // After the fetches finish, the out-of-order page has added nothing to All's list or
            // to the shown list.
            assertEquals(14, ChannelManager.getChannelList().size());
            assertEquals(14, ((Vector<?>) field(activity, "currentChannels")).size());
            // the portal answers no request while its log is held
            synchronized (portal.requests) {
                // Asking for row 14 starts a page-2 fetch that the held portal cannot answer
                // before the click on Sports.
                assertNull(channels.getAdapter().getItem(14));
                click(field(activity, "catsList"), 3);
            }
            // Waits until Sports' first page has been requested and every fetch has finished.
            waitFor(() -> requests("genre=3&p=1").size() == SCREENS.indexOf(screen) + 1 && downloads.isEmpty());
            // Page 2 still joins All's list, making 28, but the shown list holds Sports' 8
            // channels.
            assertEquals(28, ChannelManager.getChannelList().size());
            Vector<Channel> shown = field(activity, "currentChannels");
            assertEquals(8, shown.size());
            assertEquals("Sports 1", shown.get(0).channelName());
        }
    }
}
