/*
 * Tests the launch path from SplashActivity into MainActivity, with StubServer.none() called
 * before each test and the server stopped after it. The first test checks that the prebuilt
 * database is installed, the trending decks are seeded and the home screen is built from local
 * data. It then starts the app a second time to show that stored user data survives. The second
 * test checks that the splash finishes once it has started the next screen.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        StubServer.none();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    @Test
    public void splashInstallsTheDatabaseSeedsTheDecksAndOpensTheHomeScreen() throws Exception {
        MainActivity main = App.start();

        // The prebuilt database is in place and the upgrade seeded the trending decks with their cards.
        assertEquals("Balance Sheet", App.term(1).getValue());
        ArrayList<FlashcardDeck> decks = new FlashcardDeck(main).getTrendingDecks(10);
        // Four trending decks are seeded, and every one must hold at least four cards.
        assertEquals(4, decks.size());
        for (FlashcardDeck deck : decks) {
            assertTrue(deck.getCardsCount() >= 4);
        }

        // The home screen is built from the database: a trending term, two category listings and
        // the three-deck promo.
        TextView trendingTermName = (TextView) main.findViewById(R.id.trendingTermName);
        assertFalse(trendingTermName.getText().toString().isEmpty());
        // Two category listings must be built under categoryListings.
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.categoryListings)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flashcardsPromo).getVisibility());
        List<String> deckNames = Arrays.asList("Accounting Basics", "Marketing Essentials", "Management Fundamentals", "Economics Starter");
        for (int id : new int[] { R.id.deckTitleOne, R.id.deckTitleTwo, R.id.deckTitleThree }) {
            // The promo shows three of the four seeded decks, so each title only has to be one of
            // the four names.
            assertTrue(deckNames.contains(((TextView) main.findViewById(id)).getText().toString()));
        }

        // A second start keeps what the user stored.
        App.logIn(5, "dana@sampleglossary.example");
        App.favourite(1);
        App.ownDeck("Mine", 5, 1);
        App.start();
        User user = new User(main);
        // The user is loaded after the second start, so this reads what that start left in the
        // database.
        user.loadAppUser();
        assertTrue(user.exists());
        assertTrue(App.term(1).isFavorited());
        // Three decks for user 5: the one just created plus the two trending decks that
        // DeckRulesTest notes are by the same author.
        assertEquals(3, new FlashcardDeck(main).getAllDecksByUserId(5).size());
    }

    @Test
    public void splashClosesOnceTheHomeScreenOpens() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The next activity may be started later than setup, so the test polls until one has been
        // started before checking that the splash is finishing.
        StubServer.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
    }
}
