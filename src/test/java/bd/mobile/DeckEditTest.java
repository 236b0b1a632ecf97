/*
 * Robolectric tests of DeckEditActivity together with CardEditActivity. They add, edit and delete
 * cards, save the deck's details, close the screen for a deck that is not stored, dismiss the
 * dialog after a failed sync, and send a typed name to the server. A deck is also deleted from the
 * DecksActivity list. Before each test, setUp logs in user 5, stores an empty own deck that is not
 * queued for upload, and opens its editor. It then lays out the card list so that its rows exist.
 * The editor's result reaches the deck editor only when handBack delivers it.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import bd.mobile.adapters.RecyclerAdapter;
import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.helpers.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeckEditTest {

    /**
     * The deck's id, its editor and the editor's card list are set in setUp and shared by each
     * test's steps.
     */
    private int deckId;
    private DeckEditActivity edit;
    private RecyclerView cards;

    @Before
    public void setUp() throws Exception {
        // The tests run without a live server unless they start one; syncSendsTheDeckNameAsTyped
        // starts its own.
        StubServer.none();
        App.installDatabase();
        App.logIn(5, "dana@sampleglossary.example");
        deckId = App.ownDeck("Pricing", 5, 0);
        edit = App.open(DeckEditActivity.class, App.intent(DeckEditActivity.class).putExtra("deck_id", deckId));
        cards = (RecyclerView) edit.findViewById(R.id.flashcardsList);
        cards.measure(0, 0);
        // A RecyclerView binds no rows until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null.
        cards.layout(0, 0, 1000, 4000);
    }

    /**
     * Reads the card fronts back from the database, in the order loadByDeckId returns them.
     */
    private List<String> storedFronts() {
        List<String> fronts = new ArrayList<>();
        for (Flashcard card : new Flashcard(edit).loadByDeckId(deckId)) {
            fronts.add(card.getFront());
        }
        return fronts;
    }

    private String counter() {
        return ((TextView) edit.findViewById(R.id.cardsCounter)).getText().toString();
    }

    /** Opens the card editor that the deck editor asked for, then hands its result back. */
    private CardEditActivity openCardEditor() {
        // The deck editor asked for the card editor with request code 1. The card editor is opened
        // with the same intent, as the system would do.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        return App.open(CardEditActivity.class, request.intent);
    }

    private void save(CardEditActivity cardEdit, String front, String back) {
        ((EditText) cardEdit.findViewById(R.id.front)).setText(front);
        ((EditText) cardEdit.findViewById(R.id.back)).setText(back);
        // The save menu item validates the fields and, when they are valid, sets the result and
        // finishes.
        shadowOf(cardEdit).clickMenuItem(R.id.save);
    }

    private void handBack(CardEditActivity cardEdit) {
        assertEquals(Activity.RESULT_OK, shadowOf(cardEdit).getResultCode());
        // Delivers the card editor's result to the deck editor's onActivityResult, keyed by the
        // original request intent.
        shadowOf(edit).receiveResult(cardEdit.getIntent(), Activity.RESULT_OK, shadowOf(cardEdit).getResultIntent());
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    @Test
    public void cardsAreAddedEditedAndDeleted() {
        // The empty deck got its two starter cards.
        assertEquals("2 cards", counter());

        edit.findViewById(R.id.cardsAdd).performClick();
        CardEditActivity cardEdit = openCardEditor();
        // A new card is numbered after the deck's two starter cards.
        assertEquals("3 of 3 cards", ((TextView) cardEdit.findViewById(R.id.cardCounter)).getText().toString());
        save(cardEdit, "Markup", "");
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.edit_card_empty_content_error), shadowOf(invalid).getMessage().toString());
        // An empty back side is rejected with a dialog, and the editor stays open.
        assertFalse(cardEdit.isFinishing());
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Back with changes asks before discarding them.
        cardEdit.onBackPressed();
        AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.discard_changes_message), shadowOf(discard).getMessage().toString());
        // The negative button keeps the unsaved edits and stays on the screen.
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(cardEdit.isFinishing());

        save(cardEdit, "Markup", "The amount added to cost to reach the selling price.");
        handBack(cardEdit);
        assertEquals("3 cards", counter());
        assertEquals(3, cards.getAdapter().getItemCount());
        assertTrue(storedFronts().contains("Markup"));

        // A tap on a row edits that card.
        cards.layout(0, 0, 1000, 4000);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        cardEdit = openCardEditor();
        assertEquals("My first card", ((EditText) cardEdit.findViewById(R.id.front)).getText().toString());
        save(cardEdit, "List price", "The price before any discount.");
        handBack(cardEdit);
        assertEquals("List price", storedFronts().get(0));
        // Editing replaces the first card's front and leaves the number of cards unchanged.
        assertEquals(3, cards.getAdapter().getItemCount());

        // Deleting a card soft-deletes it and updates the counter.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardDelete).performClick();
        assertEquals("2 cards", counter());
        // loadByDeckId leaves out the soft-deleted card.
        assertFalse(storedFronts().contains("My second card"));
    }

    @Test
    public void deckDetailsAreSaved() {
        ((EditText) edit.findViewById(R.id.deckTitle)).setText("Pricing words");
        ((EditText) edit.findViewById(R.id.deckSubject)).setText("Sales");
        ((EditText) edit.findViewById(R.id.deckDescription)).setText("Terms for setting prices.");
        ((Switch) edit.findViewById(R.id.deckShare)).setChecked(true);
        edit.findViewById(R.id.deckSave).performClick();

        FlashcardDeck deck = new FlashcardDeck(edit);
        deck.loadById(deckId);
        assertEquals("Pricing words", deck.getName());
        assertEquals("Sales", deck.getSubject());
        assertEquals("Terms for setting prices.", deck.getDescription());
        assertTrue(deck.isPublic());
        // Saving queues the deck for upload; setUp stored it with upload_to_server set to 0.
        assertEquals(1, deck.getUpload_to_server());
    }

    @Test
    public void aDeckThatIsNotStoredClosesTheScreen() {
        // An id 100 past the stored deck matches no row, so the editor finishes at once.
        assertTrue(App.open(DeckEditActivity.class, App.intent(DeckEditActivity.class).putExtra("deck_id", deckId + 100)).isFinishing());
    }

    @Test
    public void aFailedSyncClosesItsDialog() throws Exception {
        edit.findViewById(R.id.deckSync).performClick();
        // The sync shows a progress dialog; once the attempt has ended, that dialog must be
        // dismissed.
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        StubServer.stop();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncSendsTheDeckNameAsTyped() throws Exception {
        StubServer.start();
        ((EditText) edit.findViewById(R.id.deckTitle)).setText("Prices in \u20ac");
        // Saving first stores the typed name, so the sync sends it.
        edit.findViewById(R.id.deckSave).performClick();
        edit.findViewById(R.id.deckSync).performClick();
        final FlashcardDeck deck = new FlashcardDeck(edit);
        // Polls until the sync has written the deck's server id back into its row.
        StubServer.waitFor(() -> {
            deck.loadById(deckId);
            return deck.getServer_id() > 0;
        });
        // Asks the stub server for the deck by its new server id and parses the answer as a JSON
        // array before searching it for the name.
        String decks = new JSONArray(StubServer.get("flashcards/mobile/api/deck.php?action=sync_favorited_decks&user_id=5&favorited_deck_id_string=" + deck.getServer_id())).toString();
        assertTrue(decks.contains("Prices in \u20ac"));
    }

    @Test
    public void anOwnDeckIsDeletedAfterItsDialog() {
        DecksActivity decks = App.open(DecksActivity.class, App.intent(DecksActivity.class));
        // The YOU tab's own card list is found inside the myDecks layout.
        RecyclerView mine = (RecyclerView) decks.findViewById(R.id.myDecks).findViewById(R.id.flashcardsList);
        mine.measure(0, 0);
        mine.layout(0, 0, 1000, 4000);
        int before = mine.getAdapter().getItemCount();
        RecyclerAdapter.ViewHolder own = null;
        // Scans rows from the top until it finds the holder that shows this test's deck.
        for (int i = 0; own == null; i++) {
            RecyclerAdapter.ViewHolder holder = (RecyclerAdapter.ViewHolder) mine.findViewHolderForAdapterPosition(i);
            own = holder.flashcardDeck.getId() == deckId ? holder : null;
        }

        own.control.performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ListView) popup).performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work that removes the row from the list.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before - 1, mine.getAdapter().getItemCount());
        FlashcardDeck deck = new FlashcardDeck(decks);
        deck.loadById(deckId);
        // The deck row stays in the database with is_deleted set to 1.
        assertEquals(1, deck.getIs_deleted());
    }
}
