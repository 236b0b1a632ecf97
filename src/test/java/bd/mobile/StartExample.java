/*
 * A runnable walkthrough that launches the app and prints a text version of its home screen to
 * standard output. The one test turns off CloseGuard and starts StubServer. It then launches
 * through App.start(), runs the started services, polls until saved home content shows up in
 * Settings, advances the main looper three seconds and prints. print reads the views by id, so its
 * output shows whatever MainActivity has laid out at that moment. The server is stopped in
 * finally, so a failed step does not leave it running.
 */
package bd.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Settings;
import bd.mobile.helpers.StubServer;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start example (not part of the test run): starts the server stand-in, launches the app at
 * SplashActivity, follows it into MainActivity, runs the service it starts, and prints the home
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startTheAppAndPrintTheHomeScreen() throws Exception {
        // With CloseGuard off, objects collected without being closed are not reported during the
        // run.
        CloseGuard.setEnabled(false);
        StubServer.start();
        try {
            final MainActivity main = App.start();
            App.runServices();
            // A fresh Settings is built and loaded on every poll, so each check reads what is
            // currently stored instead of an earlier snapshot.
            StubServer.waitFor(() -> {
                Settings settings = new Settings(main);
                settings.load();
                return settings.getLastHomeContent() != null;
            });
            // idleFor moves Robolectric's clock forward three seconds and runs the tasks that fall
            // due in that span, before anything is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            print(main);
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Returns the trimmed text of the TextView with the given id under parent. A missing view
     * gives a NullPointerException, and a view that is not a TextView gives a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    private static void print(MainActivity main) {
        StringBuilder out = new StringBuilder("\n==== Home screen ====\n");
        // The term of the day is printed only when its card is visible, while the trending term is
        // always printed.
        if (main.findViewById(R.id.termOfDay).getVisibility() == View.VISIBLE) {
            out.append("TERM OF THE DAY: ").append(text(main.findViewById(R.id.termOfDay), R.id.todName))
                    .append("\n  ").append(text(main.findViewById(R.id.termOfDay), R.id.todDefinition)).append('\n');
        }
        // Paragraph breaks in the trending definition become spaces, so it prints on one line.
        out.append("TRENDING TERM: ").append(text(main.findViewById(R.id.trendingTerm), R.id.trendingTermName))
                .append("\n  ").append(text(main.findViewById(R.id.trendingTerm), R.id.trendingTermDefinition).replace("\n\n", " ")).append('\n');
        ViewGroup listings = (ViewGroup) main.findViewById(R.id.categoryListings);
        for (int i = 0; i < listings.getChildCount(); i++) {
            View listing = listings.getChildAt(i);
            out.append("CATEGORY: ").append(text(listing, R.id.categoryTitle)).append('\n');
            ViewGroup articles = (ViewGroup) listing.findViewById(R.id.categoryArticles);
            for (int j = 0; j < articles.getChildCount(); j++) {
                // Children without an articleTitle view are skipped, so only article rows are
                // printed.
                if (articles.getChildAt(j).findViewById(R.id.articleTitle) != null) {
                    out.append("  article: ").append(text(articles.getChildAt(j), R.id.articleTitle)).append('\n');
                }
            }
            ListView terms = (ListView) listing.findViewById(R.id.categoryTerms);
            // A category whose terms list has no adapter prints no terms line.
            if (terms.getAdapter() != null) {
                out.append("  terms: ").append(String.join(", ", App.rows(terms, R.id.search_item))).append('\n');
            }
        }
        // The three deck titles are joined with bars, and only when the promo is visible.
        if (main.findViewById(R.id.flashcardsPromo).getVisibility() == View.VISIBLE) {
            out.append("POPULAR FLASHCARDS: ").append(text(main.findViewById(R.id.deckOne), R.id.deckTitleOne)).append(" | ")
                    .append(text(main.findViewById(R.id.deckTwo), R.id.deckTitleTwo)).append(" | ")
                    .append(text(main.findViewById(R.id.deckThree), R.id.deckTitleThree)).append('\n');
        }
        System.out.println(out);
    }
}
