/*
 * Tests of TermActivity: showing a stored definition, toggling the favourite, recording recent
 * terms, sharing, and copying with a citation. They also cover fetching definitions, related terms
 * and examples from StubServer when the database lacks them. Each test opens the page through
 * openTerm and the same fresh database. Tests that need the network call StubServer.start(), tests
 * that must not reach it call StubServer.none(), and tearDown stops the server either way. The
 * retry test stops and restarts the server on one port to turn downloads from failing to
 * succeeding. TestActionMode lets the definition's selection callback be driven without a real
 * text selection.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Term;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermTest {

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    /**
     * Opens TermActivity for termId and drains the main looper once, so tasks posted while the
     * page was created have run before the caller reads its views.
     */
    private static TermActivity openTerm(int termId) throws Exception {
        TermActivity termActivity = App.open(TermActivity.class, App.intent(TermActivity.class).putExtra("term_id", termId));
        shadowOf(Looper.getMainLooper()).idle();
        return termActivity;
    }

    @Test
    public void storedTermShowsItsDefinitionTogglesFavouriteJoinsRecentSharesAndCopies() throws Exception {
        StubServer.none();
        TermActivity termActivity = openTerm(1);
        TextView definition = (TextView) termActivity.findViewById(R.id.termDefinition);
        assertEquals(App.term(1).getDefinitionString(), definition.getText().toString());
        // The visit alone puts term 1 at the head of the recent list.
        assertEquals(1, new Term(termActivity).getRecentTerms().get(0).getId());
        // A visit is not queued for upload, so it can't unfavourite the term on the server.
        assertEquals(0, App.term(1).getUnsyncedUnfavoritedTerms().size());

        Menu menu = App.menu(termActivity);
        // Each press of action_favorite flips the state. The first press favourites term 1, queues
        // it for upload and switches to the filled star. The second press clears it and restores
        // the outline star.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertTrue(App.term(1).isFavorited());
        assertEquals(1, App.term(1).getUnsyncedFavoritedTerms().size());
        assertEquals(R.drawable.ic_fa_star_white, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertFalse(App.term(1).isFavorited());
        assertEquals(R.drawable.ic_fa_star_o_white, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(R.id.action_share, 0);
        // Sharing goes through a chooser, so the actual send intent is read from its EXTRA_INTENT.
        // Its text is the term name, a space, and the term page's address.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Balance Sheet http://www.sampleglossary.example/definition/balance-sheet.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Copy from the selection bar: the definition plus its APA citation.
        ActionMode.Callback selection = definition.getCustomSelectionActionModeCallback();
        ActionMode mode = new TestActionMode(termActivity);
        Menu selectionMenu = new MenuBuilder(termActivity);
        // onCreateActionMode fills the given MenuBuilder, and item 1 must be the copy action.
        selection.onCreateActionMode(mode, selectionMenu);
        assertEquals("copy", selectionMenu.getItem(1).getTitle().toString());
        selection.onActionItemClicked(mode, selectionMenu.getItem(1));
        ClipboardManager clipboard = (ClipboardManager) termActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // With no selection the whole definition is copied, followed by a citation. The citation
        // begins with the site name and "Retrieved" and ends with the page address.
        assertTrue(copied.startsWith(definition.getText().toString() + " SampleGlossary.example. Retrieved "));
        assertTrue(copied.endsWith("website: http://www.sampleglossary.example/definition/balance-sheet.html"));

        // A selection made from right to left copies the selected text.
        definition.requestFocus();
        // A start of 7 and an end of 0 give a backwards selection. The copy must still take
        // characters 0 to 7, not an empty or reversed range.
        Selection.setSelection((Spannable) definition.getText(), 7, 0);
        selection.onActionItemClicked(mode, selectionMenu.getItem(1));
        copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(definition.getText().subSequence(0, 7) + " SampleGlossary.example. Retrieved "));
    }

    @Test
    public void termWithoutDefinitionsIsFetchedStoredAndShownInItsThreeTabs() throws Exception {
        StubServer.start();
        // Term 3 has no stored definitions, so opening it has to fetch them.
        assertEquals(0, App.term(3).getDefinitions().size());
        final TermActivity termActivity = openTerm(3);
        // The test polls until the page holds a loaded term, then drains the looper so the views
        // are filled before they are read.
        StubServer.waitFor(() -> termActivity.getTerm() != null);
        shadowOf(Looper.getMainLooper()).idle();

        Term term = App.term(3);
        assertFalse(term.getDefinitions().isEmpty());
        assertEquals("Depreciation", ((TextView) termActivity.findViewById(R.id.termName)).getText().toString());
        assertEquals(term.getDefinitionString(), ((TextView) termActivity.findViewById(R.id.termDefinition)).getText().toString());
        // Each list must have as many rows as the term now has stored, which shows the download
        // was both saved and displayed.
        assertEquals(term.getRelatedTerms().size(), ((ListView) termActivity.findViewById(R.id.relatedTerms)).getAdapter().getCount());
        assertEquals(term.getExamples().size(), ((ListView) termActivity.findViewById(R.id.examplesList)).getAdapter().getCount());
        assertFalse(term.getExamples().isEmpty());
    }

    @Test
    public void shareBeforeTheTermLoadsSharesNothing() throws Exception {
        StubServer.none();
        // Nothing is served and term 3 has no stored definitions, so the page has no term loaded
        // when share is pressed.
        TermActivity termActivity = openTerm(3);
        App.menu(termActivity).performIdentifierAction(R.id.action_share, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void relatedTermsAndExamplesTabsDownloadWhenNoneAreStored() throws Exception {
        StubServer.start();
        final TermActivity termActivity = openTerm(4);
        final ListView related = (ListView) termActivity.findViewById(R.id.relatedTerms);
        final ListView examples = (ListView) termActivity.findViewById(R.id.examplesList);
        // Both lists get an adapter only after their download, so the test waits for both.
        StubServer.waitFor(() -> related.getAdapter() != null && examples.getAdapter() != null);

        assertEquals(App.term(4).getRelatedTerms().size(), related.getAdapter().getCount());
        assertEquals(App.term(4).getExamples().size(), examples.getAdapter().getCount());
        assertTrue(examples.getAdapter().getCount() > 0);
        // A set dtExamples records when examples were last checked, and TermRulesTest shows that
        // date decides when the next download is due.
        assertNotNull(App.term(4).getDtExamples());
    }

    @Test
    public void relatedTermsAndExamplesHideTheirRetryCardsOnceARetryDownloadsThem() throws Exception {
        StubServer.start();
        // The port is kept so the restarted server listens where the first one did.
        int port = StubServer.port;
        // With the server stopped before the page opens, both downloads fail and both lists end up
        // hidden.
        StubServer.stop();
        final TermActivity termActivity = openTerm(4);
        final ListView related = (ListView) termActivity.findViewById(R.id.relatedTerms);
        final ListView examples = (ListView) termActivity.findViewById(R.id.examplesList);
        StubServer.waitFor(() -> related.getVisibility() == View.GONE && examples.getVisibility() == View.GONE);

        StubServer.start(port);
        View relatedLayout = termActivity.findViewById(R.id.relatedTermsLayout);
        View examplesLayout = termActivity.findViewById(R.id.termExamplesLayout);
        // The right button on each retry card starts a new download for that list.
        relatedLayout.findViewById(R.id.cardButtonRight).performClick();
        examplesLayout.findViewById(R.id.cardButtonRight).performClick();
        StubServer.waitFor(() -> related.getVisibility() == View.VISIBLE && examples.getVisibility() == View.VISIBLE);
        // Once both lists are visible again, their retry cards must be hidden.
        assertEquals(View.GONE, relatedLayout.findViewById(R.id.cardViewContainer).getVisibility());
        assertEquals(View.GONE, examplesLayout.findViewById(R.id.cardViewContainer).getVisibility());
    }

    /** The selection bar the text view would start. */
    private static class TestActionMode extends ActionMode {
        /**
         * Used only to build the menu inflater.
         */
        private final Context context;

        TestActionMode(Context context) {
            this.context = context;
        }

        /**
         * Every member except getMenuInflater is a no-op or returns null, which is enough for the
         * selection callback as these tests drive it.
         */
        @Override public void setTitle(CharSequence title) { }
        @Override public void setTitle(int resId) { }
        @Override public void setSubtitle(CharSequence subtitle) { }
        @Override public void setSubtitle(int resId) { }
        @Override public void setCustomView(View view) { }
        @Override public void invalidate() { }
        @Override public void finish() { }
        @Override public Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        /**
         * Returns an inflater for the activity context, so a callback that inflates a menu
         * resource gets a working one.
         */
        @Override public MenuInflater getMenuInflater() { return new MenuInflater(context); }
    }
}
