/*
 * Drives the navigation drawer of MainActivity under Robolectric. One test taps each drawer group
 * and one category child, checking which screen each starts. The other logs a user in, logs out
 * through the drawer, and checks what local data survives. StubServer is prepared before every
 * test and stopped after it. openMain or an equivalent lookup must run before group() or a click,
 * since both read the drawer field it fills.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import bd.mobile.db.Category;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.StubServer;
import bd.mobile.ui.DrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity main;
    private ExpandableListView drawer;

    @Before
    public void setUp() throws Exception {
        StubServer.none();
    }

    private void openMain() throws Exception {
        // App.start gives the main screen, and the drawer is looked up on that same instance so
        // the clicks and the label reads act on the view the user sees.
        main = App.start();
        drawer = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
    }

    private String group(int position) {
        // Reads a label by group index in the adapter, which stays fixed when another group is
        // expanded, unlike the flat position that performItemClick takes.
        return ((DrawerItem) drawer.getExpandableListAdapter().getGroup(position)).getItemName();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    @Test
    public void eachGroupOpensItsScreenAndACategoryOpensThatCategory() throws Exception {
        openMain();
        // Indexed by group position; null leaves a group out of this loop, and position 4,
        // Categories, is checked separately below.
        Class<?>[] screens = { null, SearchActivity.class, ListsActivity.class, DecksActivity.class, null, SettingsActivity.class, LoginActivity.class };
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] != null) {
                // With no group expanded, each flat position equals its group index, so flat
                // position 3 is the decks group.
                drawer.performItemClick(null, position, position);
                App.started((Class) screens[position]);
            }
        }
        assertEquals("Login", group(6));

        // Categories expands to every category; the first child opens that category.
        drawer.performItemClick(null, 4, 4);
        assertTrue(drawer.isGroupExpanded(4));
        assertEquals(4, drawer.getExpandableListAdapter().getChildrenCount(4));
        // Group 4 is now expanded, so flat positions 5 to 8 are its four children and flat
        // position 5 is the first child, Accounting.
        drawer.performItemClick(null, 5, 0);
        Category category = App.started(CategoryActivity.class).getParcelableExtra("category");
        assertEquals("Accounting", category.getName());
    }

    @Test
    public void logoutSendsAndRemovesTheFavouritesAndRemovesTheUserAndTheUsersDecks() throws Exception {
        StubServer.start();
        App.installDatabase();
        // Kept as Helper so the app user can be read after logout.
        Helper app = (Helper) RuntimeEnvironment.getApplication();
        App.logIn(5, "dana@sampleglossary.example");
        // A deck owned by user 5; its local id is kept to show that logout deletes it.
        int deckId = App.ownDeck("Mine", 5, 1);

        main = App.open(MainActivity.class, App.intent(MainActivity.class));
        drawer = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        // The start's sync brought the user's favourites; one more is made after it.
        StubServer.waitFor(() -> App.term(2).isFavorited());
        App.favourite(1);
        assertEquals("Logout", group(6));
        // Nothing is expanded here, so flat position 6 is the Logout group itself.
        drawer.performItemClick(null, 6, 6);

        assertFalse(app.getAppUser().exists());
        assertEquals(0, new Term(app).getFavoritedTerms().size());
        FlashcardDeck deck = new FlashcardDeck(app);
        deck.loadById(deckId);
        assertFalse(deck.exists());
        // The user's trending deck stays, with its cards.
        deck.loadByServerId(101);
        assertEquals(5, deck.getCardsCount());
        assertEquals("Login", group(6));
        // The favourite made locally after the sync must still be sent: this waits until what
        // StubServer.get returns for user 5's sync_favorites request lists term 1.
        StubServer.waitFor(() -> StubServer.get("api/mobile/secure/get.php?type=sync_favorites&user_id=5").contains("{\"term_id\": 1}"));
    }
}
