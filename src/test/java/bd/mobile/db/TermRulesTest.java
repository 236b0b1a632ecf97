/*
 * Tests Term rules that need no screen. It checks when related terms and examples are due for
 * download, how a definition is shortened, the spoken form of a name, and how unfavourites are
 * queued for upload. Each test uses a freshly installed database.
 */
package bd.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bd.mobile.App;
import bd.mobile.helpers.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TermRulesTest {

    private Context context;

    @Before
    public void setUp() throws java.lang.Exception {
        App.installDatabase();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Formats the current time minus the given days in the app's stored date format. For example,
     * 13 gives a time 13 × 86,400,000 ms ago. The long literal keeps the multiplication in long
     * arithmetic.
     */
    private static String daysAgo(int days) {
        return Helper.getYmdHisFormat().format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void downloadsAreDueWhenNeverCheckedOrAFortnightOld() {
        Term term = App.term(4);
        // Term 4 has never been checked, so related terms are due.
        assertTrue(term.shouldDownloadRelatedTerms());
        term.setDtRelatedTerms(daysAgo(13));
        term.setDtExamples(daysAgo(15));
        // Thirteen days is still fresh, while fifteen days makes examples due again.
        assertFalse(term.shouldDownloadRelatedTerms());
        assertTrue(term.shouldDownloadExamples());
        // A date that cannot be parsed counts as due, like one that was never set.
        term.setDtRelatedTerms("not a date");
        assertTrue(term.shouldDownloadRelatedTerms());

        // A term checked recently is not picked again by the background download.
        term.setDtRelatedTerms(daysAgo(1));
        // The recent date is saved so the database query below can see it.
        term.update(false);
        // The next 15 terms chosen for a related-terms download must leave out term 4.
        for (Term next : new Term(context).getNextTermsToDownloadRelatedTerms(15)) {
            assertTrue(next.getId() != 4);
        }
    }

    @Test
    public void definitionPartsAndSpokenNames() {
        Term term = App.term(2);
        // Cut at the first word boundary after the length.
        assertEquals("The direct ...", term.getDefinitionStringPart(10));
        // A length past the end of the definition returns it whole, with no dots added.
        assertEquals(term.getDefinitionString(), term.getDefinitionStringPart(10000));
        // The spoken name of term 10 keeps a trailing space.
        assertEquals("Return on Investment ", App.term(10).getTermToSpeak());
    }

    @Test
    public void unfavouritesAreQueuedForUploadUntilMarkedUploaded() {
        Term unfavourite = App.term(2);
        unfavourite.setDtFavorited(null);
        // Clearing dtFavorited and saving with update(true) queues term 2 as an unfavourite.
        unfavourite.update(true);

        assertEquals(2, new Term(context).getUnsyncedUnfavoritedTerms().get(0).getId());
        new Term(context).markAllTermsAsUploadedToServer();
        assertEquals(0, new Term(context).getUnsyncedUnfavoritedTerms().size());
    }
}
