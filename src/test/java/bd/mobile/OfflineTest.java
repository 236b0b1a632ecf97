/*
 * Ticks offline mode in settings, then opens each screen that would download something, checking
 * that each shows the offline notice instead. A ServerSocket from StubServer.listen is opened
 * before the screens and polled at the end, so a connection made by any screen would make accept
 * return instead of timing out. The offline text comes from the offline_mode_error_message string
 * resource and is compared with each screen's card title, the login error box and, for the decks
 * screen, a toast.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bd.mobile.db.Category;
import bd.mobile.helpers.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private static String card(View screen, int layoutId) {
        // Reads the title of the notice card included in a screen's layout.
        return ((TextView) screen.findViewById(layoutId).findViewById(R.id.cardTitle)).getText().toString();
    }

    @Test
    public void offlineModeSendsNoRequestAndEachScreenShowsItsOfflineNotice() throws Exception {
        App.installDatabase();
        App.logIn(5, "dana@sampleglossary.example");
        // Offline mode is ticked on the settings screen, its second row.
        ListView preferences = App.open(SettingsActivity.class, App.intent(SettingsActivity.class)).getListView();
        // Passes row 1's view with position and id 1, as a tap on that row does.
        preferences.performItemClick(preferences.getAdapter().getView(1, null, preferences), 1, 1);
        ServerSocket server = StubServer.listen();
        String offline = RuntimeEnvironment.getApplication().getString(R.string.offline_mode_error_message);

        App.open(MainActivity.class, App.intent(MainActivity.class));
        // Lets the app's queued services run while offline mode is on.
        App.runServices();

        View lists = App.open(ListsActivity.class, App.intent(ListsActivity.class)).getWindow().getDecorView();
        assertEquals(offline, card(lists, R.id.popular));

        Category category = new Category(RuntimeEnvironment.getApplication());
        category.loadById(1);
        View articles = App.open(CategoryActivity.class, App.intent(CategoryActivity.class).putExtra("category", category)).getWindow().getDecorView();
        assertEquals(offline, card(articles, R.id.articleList));

        View article = App.open(ArticleActivity.class, App.intent(ArticleActivity.class).putExtra("article_id", 1)).getWindow().getDecorView();
        assertEquals(offline, card(article, R.id.articleContentLayout));

        TermActivity fetched = App.open(TermActivity.class, App.intent(TermActivity.class).putExtra("term_id", 3));
        // Term 3 can't be fetched offline, so the term screen holds no term.
        assertNull(fetched.getTerm());
        View term = App.open(TermActivity.class, App.intent(TermActivity.class).putExtra("term_id", 4)).getWindow().getDecorView();
        assertEquals(offline, card(term, R.id.relatedTermsLayout));
        assertEquals(offline, card(term, R.id.termExamplesLayout));

        App.open(DecksActivity.class, App.intent(DecksActivity.class));
        assertEquals("Couldn't sync favored flashcards, please check your Internet connection.", ShadowToast.getTextOfLatestToast());

        LoginActivity login = App.open(LoginActivity.class, App.intent(LoginActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.showLoginForm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) login.findViewById(R.id.loginEmail)).setText("dana@sampleglossary.example");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("dana123");
        login.findViewById(R.id.loginButton).performClick();
        LinearLayout error = (LinearLayout) login.findViewById(R.id.errorMessageLogin);
        // Read straight after the click with no wait, so the offline message is set during the
        // click itself.
        assertEquals(offline, ((TextView) error.getChildAt(0)).getText().toString());

        // A 500 ms timeout: accept throwing SocketTimeoutException means no screen connected to
        // the socket.
        server.setSoTimeout(500);
        try {
            server.accept();
            fail("a request was sent");
        } catch (SocketTimeoutException expected) {
            server.close();
        }
    }
}
