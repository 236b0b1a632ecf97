/*
 * Robolectric tests of CategoryActivity. The terms tab is filled from the installed database,
 * without a server, and a category whose tabs are hidden is checked. Articles are downloaded from
 * the stub server, stored and listed. With the server down the offline card shows instead, and its
 * RETRY loads the articles once the server is back.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Article;
import bd.mobile.db.Category;
import bd.mobile.helpers.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
    }

    private static CategoryActivity openCategory(int categoryId) {
        // The category row is loaded from the database and passed whole as the "category" extra.
        Category category = new Category(RuntimeEnvironment.getApplication());
        category.loadById(categoryId);
        return App.open(CategoryActivity.class, App.intent(CategoryActivity.class).putExtra("category", category));
    }

    /**
     * Collects the text of each child's articleTitle view. Children without that view are skipped,
     * so only article rows count.
     */
    private static List<String> titles(LinearLayout articleList) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < articleList.getChildCount(); i++) {
            TextView title = (TextView) articleList.getChildAt(i).findViewById(R.id.articleTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void termsTabListsTheCategorysTermsWithDefinitionsAndACategoryWithoutHidesTheTabs() throws Exception {
        StubServer.none();
        CategoryActivity accounting = openCategory(1);
        assertEquals("Accounting", ((TextView) accounting.findViewById(R.id.categoryTitle)).getText().toString());
        ListView terms = (ListView) accounting.findViewById(R.id.categoryTerms);
        // Every term row shows, ads besides; a term with two definitions is listed twice (given SQL).
        List<String> rows = App.rows(terms, R.id.search_item);
        // The rows are sorted so that the assertion does not depend on adapter order. Duplicate
        // rows stay and end up next to each other.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Balance Sheet", "Break-Even Point", "Cost of Goods Sold", "Cost of Goods Sold",
                "Fixed Cost Ratio", "Return on Investment (ROI)", "Return on Investment (ROI)"), rows);
        assertEquals(View.VISIBLE, accounting.findViewById(R.id.categoryTabs).getVisibility());

        // Category 4 hides the tab strip altogether.
        assertEquals(View.GONE, openCategory(4).findViewById(R.id.categoryTabs).getVisibility());
    }

    @Test
    public void articlesAreDownloadedStoredAndListedOrTheOfflineCardShows() throws Exception {
        StubServer.start();
        CategoryActivity accounting = openCategory(1);
        final LinearLayout articleList = (LinearLayout) accounting.findViewById(R.id.articleList);
        // Waits until three article rows are listed, which means the download has been laid out.
        StubServer.waitFor(() -> titles(articleList).size() == 3);
        assertTrue(titles(articleList).contains("Closing the Books at Month End"));
        Article stored = new Article(accounting);
        // Article 7 must now be stored in the database, not only shown on screen.
        stored.loadById(7);
        assertEquals("Closing the Books at Month End", stored.getTitle());

        StubServer.stop();
        // With the server stopped, a fresh category screen shows the offline card instead of
        // articles.
        final LinearLayout offlineList = (LinearLayout) openCategory(2).findViewById(R.id.articleList);
        StubServer.waitFor(() -> offlineList.findViewById(R.id.cardTitle) != null);
        assertEquals("Don't miss out! Connect to the Internet to see must-know articles.",
                ((TextView) offlineList.findViewById(R.id.cardTitle)).getText().toString());

        // RETRY tapped twice while the server is back lists each article once.
        StubServer.start(StubServer.port);
        View retry = offlineList.findViewById(R.id.cardButtonRight);
        // Both taps come before any answer arrives; the single title expected below proves that
        // the second retry does not list the articles a second time.
        retry.performClick();
        retry.performClick();
        StubServer.waitFor(() -> !titles(offlineList).isEmpty());
        // The server is stopped before the assertion, so no late answer can change the list while
        // it is checked.
        StubServer.stop();
        assertEquals(Arrays.asList("Building a Brand People Remember"), titles(offlineList));
    }
}
