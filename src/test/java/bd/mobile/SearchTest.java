/*
 * Robolectric tests of the search screen. Typing fills the results list, and tapping a row either
 * starts TermActivity with that term's id or, when search was opened from a term page, returns the
 * choice to that page as a result. Each test runs against a freshly installed database with
 * StubServer.none() called first, and tearDown stops the server so it is not left running for the
 * next test.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        StubServer.none();
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    @Test
    public void typingListsPrefixThenContainsThenSuffixMatchesAndATapOpensTheTerm() {
        SearchActivity search = App.open(SearchActivity.class, App.intent(SearchActivity.class));
        EditText searchBox = (EditText) search.findViewById(R.id.searchBox);
        ListView results = (ListView) search.findViewById(R.id.searchResults);

        // The query "cost" gives three rows, and their order shows the ranking: a title starting
        // with the query, then one containing it mid-title, then one ending with it.
        searchBox.setText("cost");
        assertEquals(Arrays.asList("Cost of Goods Sold", "Fixed Cost Ratio", "Opportunity Cost"), App.rows(results, R.id.search_item));

        // Position 2 is "Opportunity Cost". Building its row view and clicking it runs the
        // adapter's own click handling, and the expected id 9 matches the id the second test
        // asserts for that term.
        results.getAdapter().getView(2, null, results).performClick();
        assertEquals(9, App.started(TermActivity.class).getIntExtra("term_id", 0));
        // Search finishes itself after opening the term.
        assertTrue(search.isFinishing());

        // Clearing the query empties the adapter instead of listing every term.
        searchBox.setText("");
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void fromTermActivityTheChosenTermLoadsInThatSameActivity() {
        TermActivity termActivity = App.open(TermActivity.class, App.intent(TermActivity.class).putExtra("term_id", 1));
        App.menu(termActivity).performIdentifierAction(R.id.action_search, 0);
        // The search action must start search for a result, with term_activity_exists set to true.
        ShadowActivity.IntentForResult request = shadowOf(termActivity).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("term_activity_exists", false));

        // Opening search with the exact intent the term page sent is what makes it return a result
        // instead of starting a new TermActivity.
        SearchActivity search = App.open(SearchActivity.class, request.intent);
        ListView results = (ListView) search.findViewById(R.id.searchResults);
        ((EditText) search.findViewById(R.id.searchBox)).setText("opportunity");
        results.getAdapter().getView(0, null, results).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Robolectric does not pass results between activities on its own, so the result code and
        // intent from search are handed to the term page here.
        shadowOf(termActivity).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Opportunity Cost", ((TextView) termActivity.findViewById(R.id.termName)).getText().toString());
        assertEquals(9, termActivity.getTerm().getId());
        // Draining the main looper lets queued work on the term page run before the definition
        // text is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(termActivity.getTerm().getDefinitionString(), ((TextView) termActivity.findViewById(R.id.termDefinition)).getText().toString());
    }
}
