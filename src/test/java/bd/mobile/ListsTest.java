/*
 * Tests the lists screen's favourite, recent and popular tabs over the installed database. mark()
 * writes a term's favourited and visited timestamps straight into the database, and the screen
 * reads them when it opens or resumes. Each test sets up StubServer itself, since the popular tab
 * downloads its terms and the other tabs do not. When a list is empty or its download fails, a
 * card with a title and left and right buttons stands in for the list.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Term;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() throws Exception {
        // No StubServer setup here: each test chooses none, start or stop itself before opening
        // the screen.
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /**
     * A null timestamp clears that mark, so a term can be made favourited only or visited only.
     */
    private static void mark(int termId, String favorited, String visited) {
        Term term = App.term(termId);
        term.setDtFavorited(favorited);
        term.setDtVisited(visited);
        term.update(false);
    }

    private static ListsActivity openLists() {
        return App.open(ListsActivity.class, App.intent(ListsActivity.class));
    }

    @Test
    public void withoutTermsFavouritesAndRecentShowTheirCards() throws Exception {
        StubServer.none();
        ListsActivity lists = openLists();
        View favorites = lists.findViewById(R.id.favorite);
        assertEquals(View.GONE, lists.findViewById(R.id.favoritedTerms).getVisibility());
        assertEquals("LOGIN", ((Button) favorites.findViewById(R.id.cardButtonLeft)).getText().toString());
        // With no visited term, the recent tab shows its card titled with the empty notice.
        assertEquals("No recent terms yet!", ((TextView) lists.findViewById(R.id.recent).findViewById(R.id.cardTitle)).getText().toString());

        favorites.findViewById(R.id.cardButtonLeft).performClick();
        App.started(LoginActivity.class);
        favorites.findViewById(R.id.cardButtonRight).performClick();
        // The favourites card's right button moves the tab pager to index 2.
        assertEquals(2, ((ViewPager) lists.findViewById(R.id.listTabsPager)).getCurrentItem());
    }

    @Test
    public void favouritesAndRecentHideTheirCardsOnceATermIsFavouredAndVisited() throws Exception {
        StubServer.none();
        // The screen is built and shown before the term is marked, so the first display has no
        // favourites.
        ActivityController<ListsActivity> controller = Robolectric.buildActivity(ListsActivity.class, App.intent(ListsActivity.class)).setup();
        mark(2, "2026-12-01 10:00:00", "2026-12-02 10:00:00");
        // Pausing and resuming makes the screen read the database again: both lists appear and
        // both cards hide without reopening.
        ListsActivity lists = controller.pause().resume().get();
        assertEquals(View.VISIBLE, lists.findViewById(R.id.favoritedTerms).getVisibility());
        assertEquals(View.GONE, lists.findViewById(R.id.favorite).findViewById(R.id.cardViewContainer).getVisibility());
        assertEquals(View.VISIBLE, lists.findViewById(R.id.recentTerms).getVisibility());
        assertEquals(View.GONE, lists.findViewById(R.id.recent).findViewById(R.id.cardViewContainer).getVisibility());
    }

    @Test
    public void favouritesAndRecentTermsAreListedNewestFirst() throws Exception {
        StubServer.none();
        mark(2, "2026-12-01 10:00:00", "2026-12-02 10:00:00");
        mark(6, "2026-12-03 10:00:00", null);
        // Favourited: term 6 is later than term 2, so 6 comes first. Visited: term 9 is later than
        // term 2, so 9 comes first.
        mark(9, null, "2026-12-04 10:00:00");
        ListsActivity lists = openLists();
        assertEquals(Arrays.asList("Brand Equity", "Cost of Goods Sold"), App.rows((ListView) lists.findViewById(R.id.favoritedTerms), R.id.search_item));
        assertEquals(Arrays.asList("Opportunity Cost", "Cost of Goods Sold"), App.rows((ListView) lists.findViewById(R.id.recentTerms), R.id.search_item));
    }

    @Test
    public void popularTermsAreDownloadedOrShowTheRetryCardUntilTheServerIsBack() throws Exception {
        StubServer.start();
        int port = StubServer.port;
        // Starting and stopping learns a port with nothing listening on it, so the first download
        // fails.
        StubServer.stop();

        ListsActivity lists = openLists();
        final ListView popular = (ListView) lists.findViewById(R.id.popularTerms);
        StubServer.waitFor(() -> popular.getVisibility() == View.GONE);
        assertEquals("RETRY", ((Button) lists.findViewById(R.id.popular).findViewById(R.id.cardButtonRight)).getText().toString());

        // Restarting on the same port lets the retry reach the server.
        StubServer.start(port);
        lists.findViewById(R.id.popular).findViewById(R.id.cardButtonRight).performClick();
        // Two taps send two requests, and the check at the end shows that the rows are not
        // doubled.
        lists.findViewById(R.id.popular).findViewById(R.id.cardButtonRight).performClick();
        StubServer.waitFor(() -> popular.getVisibility() == View.VISIBLE && popular.getAdapter() != null);
        assertEquals(View.GONE, lists.findViewById(R.id.popular).findViewById(R.id.cardViewContainer).getVisibility());
        // Most favoured first, then by id; the fifth row is an ad.
        assertEquals(Arrays.asList("Cost of Goods Sold", "Return on Investment (ROI)", "Balance Sheet", "Fixed Cost Ratio"),
                App.rows(popular, R.id.search_item).subList(0, 4));
        assertTrue(popular.getAdapter().getCount() > 4);
        // Both answers to the two taps arrived, and each term is listed once.
        StubServer.stop();
        List<String> rows = App.rows(popular, R.id.search_item);
        // A set of the rows as large as the list means no term appears twice.
        assertEquals(new HashSet<>(rows).size(), rows.size());
    }
}
