/*
 * Tests local database rules for flashcard decks and cards: which decks and cards are queued for
 * upload, what removing a user's decks keeps, and how wrong quiz choices are picked. It also
 * checks how DbHelper installs a copied database and upgrades from an older version. Each test
 * starts from a freshly installed database. ownDeckWithCards adds a user deck whose two cards
 * differ only in their upload flag.
 */
package bd.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import bd.mobile.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeckRulesTest {

    private Context context;

    @Before
    public void setUp() throws java.lang.Exception {
        App.installDatabase();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates a deck named "Mine" for userId through App.ownDeck and adds two cards. Card 0 gets
     * upload_to_server 0 and card 1 gets 1, so exactly one card is queued.
     */
    private int ownDeckWithCards(int userId) {
        int deckId = App.ownDeck("Mine", userId, 1);
        for (int i = 0; i < 2; i++) {
            Flashcard card = new Flashcard(context);
            card.setDeck_id(deckId);
            card.setFront("front " + i);
            card.setBack("back " + i);
            card.setUpload_to_server(i);
            card.insert();
        }
        return deckId;
    }

    @Test
    public void unsyncedDecksCarryOnlyTheirUnsyncedCardsAndStayQueuedIfChangedWhileSent() throws java.lang.Exception {
        int deckId = ownDeckWithCards(5);
        ownDeckWithCards(9);
        // The deck for user 9 is left out, so only the deck for user 5 comes back.
        JSONArray decks = new FlashcardDeck(context).getUnsyncedDecks(5);
        assertEquals(1, decks.length());
        JSONObject deck = decks.getJSONObject(0);
        // The deck carries online_deck_id 0 and, among its cards, only "front 1", the card flagged
        // for upload.
        assertEquals(0, deck.getInt("online_deck_id"));
        assertEquals(5, deck.getInt("user_id"));
        assertEquals(1, deck.getJSONArray("cards").length());
        assertEquals("front 1", deck.getJSONArray("cards").getJSONObject(0).getString("front_content"));

        // The deck is renamed while its upload is on its way; the server's answer leaves it queued.
        FlashcardDeck renamed = new FlashcardDeck(context);
        renamed.loadById(deckId);
        renamed.setName("Renamed");
        renamed.update(true);
        // The first markAllDecksAsUploadedToServer follows the rename and leaves the deck queued
        // under its new name. The second one, with no change in between, clears the queue.
        new FlashcardDeck(context).markAllDecksAsUploadedToServer();
        assertEquals("Renamed", new FlashcardDeck(context).getUnsyncedDecks(5).getJSONObject(0).getString("name"));
        new FlashcardDeck(context).markAllDecksAsUploadedToServer();
        assertEquals(0, new FlashcardDeck(context).getUnsyncedDecks(5).length());
    }

    @Test
    public void removingAUsersDecksKeepsTheTrendingOnes() {
        int deckId = ownDeckWithCards(5);
        new FlashcardDeck(context).removeAllDecksByUserId(5, true);
        // Removing the user's decks also removes the cards of the deck created here.
        assertEquals(0, new Flashcard(context).getCountByDeckId(deckId));
        // Decks 101 and 102 are trending decks by the same author.
        assertEquals(2, new FlashcardDeck(context).getAllDecksByUserId(5).size());
    }

    @Test
    public void wrongChoicesComeFromTheOtherCardsOfTheDeck() {
        Flashcard card = new Flashcard(context);
        card.loadById(1);
        // The check is repeated ten times because the choices may differ between calls.
        for (int i = 0; i < 10; i++) {
            for (Flashcard choice : card.getWrongChoicesByDeckId(1)) {
                assertTrue(choice.getId() != 1 && choice.getDeck_id() == 1);
            }
        }
        // Deck 1 gives three wrong choices while it has enough other cards.
        assertEquals(3, card.getWrongChoicesByDeckId(1).size());

        // A deleted card is no longer a choice: cards 2 and 3 gone leaves 4 and 5.
        for (int id = 2; id <= 3; id++) {
            Flashcard deleted = new Flashcard(context);
            deleted.loadById(id);
            deleted.delete();
        }
        // The count falls to the number of other cards still present instead of staying at three.
        assertEquals(2, card.getWrongChoicesByDeckId(1).size());
    }

    @Test
    public void theInstallingHelperGoesOnWithTheCopiedDatabase() throws java.lang.Exception {
        // With the database file deleted, initDb installs it again. The same helper must then open
        // the copied file, which holds the four seeded decks.
        context.deleteDatabase("businessdictionary");
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.initDb();
        assertEquals(4, DatabaseUtils.queryNumEntries(dbHelper.getWritableDatabase(), "flashcard_decks"));
    }

    @Test
    public void upgradeFromVersionFiveLogsTheAppUserOutAndReseedsTheDecks() {
        App.logIn(5, "dana@sampleglossary.example");
        App.favourite(1);
        ownDeckWithCards(5);

        SQLiteDatabase database = new DbHelper(context).getWritableDatabase();
        // Writing version 5 and closing makes the next helper that opens the database run the
        // upgrade from version 5, here during loadAppUser.
        database.setVersion(5);
        database.close();

        User user = new User(context);
        user.loadAppUser();
        // After the upgrade no app user is logged in. The favourite date is cleared without
        // queuing an unfavourite upload, and the four trending decks are present again.
        assertFalse(user.exists());
        Term term = App.term(1);
        assertNull(term.getDtFavorited());
        assertEquals(0, term.getUnsyncedUnfavoritedTerms().size());
        assertEquals(4, new FlashcardDeck(context).getTrendingDecks(10).size());
        // The user's own deck is gone, leaving only the two trending decks by that author.
        assertEquals(2, new FlashcardDeck(context).getAllDecksByUserId(5).size());
    }
}
