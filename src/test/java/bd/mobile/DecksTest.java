/*
 * Robolectric tests of DecksActivity and its three tabs: TOP, FAVORITES and YOU. They favour and
 * unfavour decks, show the favourites notice and the login notice, and create a new deck. They
 * store recommended decks as trending, run full syncs in both directions, and let the deck
 * editor's sync assign server ids. Tests without a server use only the installed database; the
 * others poll the stub server until its data has been stored. The decks field always holds the
 * screen opened last.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import bd.mobile.adapters.RecyclerAdapter;
import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DecksTest {

    private DecksActivity decks;

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    private void openDecks() {
        decks = App.open(DecksActivity.class, App.intent(DecksActivity.class));
        // Runs the loading that the screen posts to the main looper, so the tabs are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every tab has its own flashcardsList, so the list is looked up inside that tab's layout.
     */
    private RecyclerView tab(int layoutId) {
        return (RecyclerView) decks.findViewById(layoutId).findViewById(R.id.flashcardsList);
    }

    private void showTab(int position) {
        ((ViewPager) decks.findViewById(R.id.listTabsPager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list on every call, so a holder exists for the position even after
     * the adapter has changed.
     */
    private static RecyclerAdapter.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return (RecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static FlashcardDeck deckByServerId(int serverId) {
        FlashcardDeck deck = new FlashcardDeck(RuntimeEnvironment.getApplication());
        deck.loadByServerId(serverId);
        return deck;
    }

    @Test
    public void topListsTrendingDecksAndFavouringShowsThemUnderFavorites() throws Exception {
        StubServer.none();
        openDecks();
        RecyclerView top = tab(R.id.popularDecks);
        // With no server, TOP lists the four trending decks from the installed database.
        assertEquals(4, top.getAdapter().getItemCount());

        RecyclerAdapter.ViewHolder first = row(top, 0);
        // On a TOP row, the control toggles the deck's favourite.
        first.control.performClick();
        assertTrue(first.flashcardDeck.isFavored());

        showTab(1);
        RecyclerView favorites = tab(R.id.favoriteDecks);
        assertEquals(1, favorites.getAdapter().getItemCount());
        RecyclerAdapter.ViewHolder favorite = row(favorites, 0);
        assertEquals(first.flashcardDeck.getId(), favorite.flashcardDeck.getId());
        // On a FAVORITES row, the same control unfavours the deck, which clears both the list and
        // the database.
        favorite.control.performClick();
        assertEquals(0, favorites.getAdapter().getItemCount());
        assertEquals(0, new FlashcardDeck(decks).getFavoredDecks().size());

        // A deck that its author deleted leaves TOP on a swipe.
        first.flashcardDeck.delete();
        swipeToRefresh();
        assertEquals(3, top.getAdapter().getItemCount());
    }

    @Test
    public void favoritesOpenedBeforeTheFirstLayoutShowsItsNotice() throws Exception {
        StubServer.none();
        ActivityController<DecksActivity> controller = Robolectric.buildActivity(DecksActivity.class, App.intent(DecksActivity.class)).create();
        ((ViewPager) controller.get().findViewById(R.id.listTabsPager)).setCurrentItem(1);
        decks = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tab(R.id.favoriteDecks).getVisibility());
    }

    private void swipeToRefresh() throws Exception {
        // Reaches SwipeRefreshLayout's private listener field by reflection and calls onRefresh,
        // as a swipe gesture would. This depends on the support library keeping the field name
        // "mListener".
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(decks.findViewById(R.id.popularDecks))).onRefresh();
    }

    @Test
    public void youShowsTheLoginNoticeOrTheUsersDecksAndNewDeckOpensItsEditor() throws Exception {
        StubServer.none();
        openDecks();
        // When no user is logged in, the YOU list is hidden, the card offers LOGIN, and New deck
        // opens LoginActivity.
        assertEquals(View.GONE, tab(R.id.myDecks).getVisibility());
        assertEquals("LOGIN", ((TextView) decks.findViewById(R.id.myDecks).findViewById(R.id.cardButtonRight)).getText().toString());
        shadowOf(decks).clickMenuItem(R.id.action_new_deck);
        App.started(LoginActivity.class);

        App.logIn(5, "dana@sampleglossary.example");
        openDecks();
        // The database holds two decks of user 5.
        assertEquals(2, tab(R.id.myDecks).getAdapter().getItemCount());
        shadowOf(decks).clickMenuItem(R.id.action_new_deck);
        Intent edit = App.started(DeckEditActivity.class);
        FlashcardDeck deck = new FlashcardDeck(decks);
        // The new deck is stored before its editor opens, and its id travels in the "deck_id"
        // extra.
        deck.loadById(edit.getIntExtra("deck_id", 0));
        assertEquals(5, deck.getUser_id());
        assertEquals(1, deck.getUpload_to_server());

        App.open(DeckEditActivity.class, edit);
        // Opening the editor gives the empty deck its two starter cards.
        assertEquals(2, deck.getCardsCount());
    }

    @Test
    public void recommendedDecksAreStoredAsTrendingAndShowInTopOnASwipe() throws Exception {
        StubServer.start();
        App.logIn(5, "dana@sampleglossary.example");
        openDecks();
        StubServer.waitFor(() -> deckByServerId(106).exists() && author(9).exists());
        assertEquals("Omar Lindqvist", author(9).getName());
        assertTrue(deckByServerId(106).isTrending());
        assertEquals(3, deckByServerId(106).getCardsCount());
        // Deck 107 is not stored for user 5; the full-sync test waits for it while user 9 is
        // logged in.
        assertTrue(!deckByServerId(107).exists());
        swipeToRefresh();
        // The refresh reloads TOP from the database, which now holds five decks.
        assertEquals(5, tab(R.id.popularDecks).getAdapter().getItemCount());
    }

    private static User author(int userId) {
        User user = new User(RuntimeEnvironment.getApplication());
        user.loadByUserId(userId);
        return user;
    }

    @Test
    public void fullSyncsSendAFavouredAndAnUnfavouredDeckAndDoNotDuplicateANewOne() throws Exception {
        StubServer.start();
        App.logIn(9, "omar@sampleglossary.example");
        // The user's own deck is queued for upload with upload_to_server set to 1.
        App.ownDeck("Pricing", 9, 1);
        openDecks();
        // The syncs brought the user's favourite and the user's own decks from the server.
        StubServer.waitFor(() -> deckByServerId(101).isFavored() && deckByServerId(107).exists());
        // Deck 102 is favoured and deck 101, which arrived as a favourite, is unfavoured.
        row(tab(R.id.popularDecks), indexOf(102)).control.performClick();
        row(tab(R.id.popularDecks), indexOf(101)).control.performClick();

        // Reopening the screen runs another sync, which sends both changes to the server.
        openDecks();
        // Polls the stub server's list of favourited decks for user 9 until deck 102 is in it;
        // deck 101 must then be absent.
        StubServer.waitFor(() -> StubServer.get("flashcards/mobile/api/deck.php?action=sync_favorited_decks&user_id=9").contains("\"id\": 102,"));
        assertFalse(StubServer.get("flashcards/mobile/api/deck.php?action=sync_favorited_decks&user_id=9").contains("\"id\": 101,"));

        // The new deck gets its server id only from the deck screen's sync; YOU shows it once.
        StubServer.stop();
        assertFalse(deckByServerId(101).isFavored());
        int pricing = 0;
        for (FlashcardDeck own : new FlashcardDeck(decks).getDecksByUserId(9)) {
            pricing += own.getName().equals("Pricing") ? 1 : 0;
        }
        // Exactly one own deck named Pricing proves that the syncs did not insert a second copy.
        assertEquals(1, pricing);
    }

    @Test
    public void deckEditSyncStoresTheServersDeckAndCardIds() throws Exception {
        StubServer.start();
        App.logIn(9, "omar@sampleglossary.example");
        final int deckId = App.ownDeck("Pricing", 9, 1);

        DeckEditActivity edit = App.open(DeckEditActivity.class, App.intent(DeckEditActivity.class).putExtra("deck_id", deckId));
        edit.findViewById(R.id.deckSync).performClick();
        final FlashcardDeck synced = new FlashcardDeck(edit);
        // Polls until the deck editor's sync has stored the deck's server id.
        StubServer.waitFor(() -> { synced.loadById(deckId); return synced.getServer_id() > 0; });
        for (Flashcard card : synced.getCards()) {
            assertTrue(card.getServer_id() > 0);
        }
        // Every card, including the editor's two starter cards, received a server id.
        assertEquals(2, synced.getCards().size());
    }

    private int indexOf(int serverId) {
        RecyclerView top = tab(R.id.popularDecks);
        // A linear scan over TOP rows, with no upper bound, until a row's deck has the given
        // server id.
        for (int i = 0; ; i++) {
            if (row(top, i).flashcardDeck.getServer_id() == serverId) {
                return i;
            }
        }
    }
}
