/*
 * Robolectric tests of DataService, started from MainActivity. The first test checks that the
 * term-of-the-day download stores the home content and its articles, and that the home screen then
 * shows that term. The second test checks the sync command, which fills in definitions, related
 * terms and examples. The started service intent is inspected for its command and then run by
 * App.runServices. Each test begins with the prebuilt database and a running stub server.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bd.mobile.db.Article;
import bd.mobile.db.DbHelper;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.helpers.StubServer;
import bd.mobile.service.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
        StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    private static Settings settings() {
        // A fresh Settings object is loaded from the database on every call, so polling sees the
        // values that the service wrote.
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.load();
        return settings;
    }

    private static int nextServiceCommand() {
        // Uses peek rather than get, so that App.runServices still finds this intent afterwards. A
        // missing command extra reads as 0.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        return service.getIntExtra(DataService.DATASERVICE_COMMAND, 0);
    }

    @Test
    public void termOfTheDayDownloadStoresTheHomeContentAndTheHomeScreenShowsIt() throws Exception {
        // Marks every term as favourited directly in SQL rather than through update(true), so
        // nothing is queued for upload. The end of the test checks that this stays so.
        new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE terms SET dt_favorited = '2026-12-01 10:00:00'");
        MainActivity main = App.open(MainActivity.class, App.intent(MainActivity.class));
        // With no home content saved, the home screen asks for the term-of-the-day command. The
        // second test saves home content and gets the sync command instead.
        assertEquals(DataService.MAINACTIVITY_TOD, nextServiceCommand());
        assertEquals(View.GONE, main.findViewById(R.id.termOfDay).getVisibility());
        // Robolectric only records started services; this call actually runs them.
        App.runServices();
        // Waits both for the saved home content and for article 8, which arrives with that
        // content.
        StubServer.waitFor(() -> settings().getLastHomeContent() != null && storedArticle(8));

        assertTrue(settings().homeContentWasSavedWithinPastDay());
        // The home content's articles and their categories are stored, the server-only ones too.
        Article article = new Article(main);
        article.loadById(8);
        assertEquals("Supply and Demand in Everyday Pricing", article.getTitle());

        // A moment later the home screen shows the term of the day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.termOfDay).getVisibility());
        String todName = ((TextView) main.findViewById(R.id.todName)).getText().toString();
        assertFalse(todName.isEmpty());
        // Matches the stored term by name prefix. The displayed name is trimmed before the search.
        ArrayList<Term> found = new Term(main).searchLike(todName.trim() + "%");
        assertNotNull(found.get(0).getDtTod());
        // The stored term keeps its favourite and is not queued for upload.
        assertTrue(found.get(0).isFavorited());
        assertEquals(0, found.get(0).getUnsyncedFavoritedTerms().size());
    }

    private static boolean storedArticle(int id) {
        Article article = new Article(RuntimeEnvironment.getApplication());
        article.loadById(id);
        // Returns true only when loadById found the row, because otherwise the loaded id differs
        // from the one asked for.
        return article.getId() == id;
    }

    @Test
    public void someTermsAndSyncDownloadsStoreDefinitionsRelatedTermsAndExamples() throws Exception {
        Settings saved = settings();
        saved.setLastHomeContent("{\"articles\":[],\"tod\":{}}");
        // Home content saved now makes homeContentWasSavedWithinPastDay hold, so the home screen
        // asks the service to sync rather than to download the term of the day.
        saved.updateHomeContent();
        assertTrue(App.term(3).getDefinitions().isEmpty() && App.term(5).getDefinitions().isEmpty());

        // Starting the home screen downloads the definitions the first terms lack.
        App.open(MainActivity.class, App.intent(MainActivity.class));
        StubServer.waitFor(() -> !App.term(3).getDefinitions().isEmpty() && !App.term(5).getDefinitions().isEmpty());

        // Home content saved within the day, so the service only syncs related terms and examples.
        assertEquals(DataService.MAINACTIVITY_SYNC, nextServiceCommand());
        // Captured before the service runs, because the query picks the next terms that still lack
        // related terms, and after the download these two no longer would.
        final ArrayList<Term> lacking = new Term(RuntimeEnvironment.getApplication()).getNextTermsToDownloadRelatedTerms(2);
        App.runServices();
        // The wait covers the related terms of the first term and the examples of the second; the
        // loop then checks both kinds of data for both terms.
        StubServer.waitFor(() -> App.term(lacking.get(0).getId()).getDtRelatedTerms() != null && App.term(lacking.get(1).getId()).getDtExamples() != null);
        for (Term term : lacking) {
            assertFalse(App.term(term.getId()).getRelatedTerms().isEmpty());
            assertFalse(App.term(term.getId()).getExamples().isEmpty());
        }
    }
}
