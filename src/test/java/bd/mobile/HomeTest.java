/*
 * Opens the main screen with StubServer.none() in force and taps each home-screen entry in turn:
 * the trending term, the first category listing's first article, first term and title, the first
 * deck and the explore button. After each tap, App.started names the screen it must open, and its
 * extras are checked against the item that was tapped.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Category;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Term;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        StubServer.none();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    @Test
    public void homeScreenTapsOpenTheirScreens() throws Exception {
        MainActivity main = App.start();

        main.findViewById(R.id.trendingTerm).performClick();
        // The started TermActivity's term_id extra is looked up, and its spoken form must be the
        // name shown on the trending tile.
        Term term = App.term(App.started(TermActivity.class).getIntExtra("term_id", 0));
        assertEquals(term.getTermToSpeak(), ((TextView) main.findViewById(R.id.trendingTermName)).getText().toString());

        // The first child of categoryListings; the article, term and title taps below all act
        // within this one listing.
        ViewGroup listing = (ViewGroup) ((ViewGroup) main.findViewById(R.id.categoryListings)).getChildAt(0);
        ((ViewGroup) listing.findViewById(R.id.categoryArticles)).getChildAt(0).performClick();
        assertTrue(App.started(ArticleActivity.class).getIntExtra("article_id", 0) > 0);

        ListView categoryTerms = (ListView) listing.findViewById(R.id.categoryTerms);
        // getView builds row 0 and clicks it, so the started term_id must equal the id of the
        // adapter's item 0.
        categoryTerms.getAdapter().getView(0, null, categoryTerms).performClick();
        assertEquals(((Term) categoryTerms.getAdapter().getItem(0)).getId(), App.started(TermActivity.class).getIntExtra("term_id", 0));

        TextView categoryTitle = (TextView) listing.findViewById(R.id.categoryTitle);
        categoryTitle.performClick();
        // The category travels as a parcelable extra, and its name must match the title that was
        // tapped.
        Category category = App.started(CategoryActivity.class).getParcelableExtra("category");
        assertEquals(categoryTitle.getText().toString(), category.getName());

        main.findViewById(R.id.deckOne).performClick();
        FlashcardDeck deck = new FlashcardDeck(main);
        // The deck is loaded by the deck_id extra, and its name must match the first deck tile's
        // title.
        deck.loadById(App.started(FlashcardStudyActivity.class).getIntExtra("deck_id", 0));
        assertEquals(deck.getName(), ((TextView) main.findViewById(R.id.deckTitleOne)).getText().toString());

        main.findViewById(R.id.exploreFlashcards).performClick();
        App.started(DecksActivity.class);
    }
}
