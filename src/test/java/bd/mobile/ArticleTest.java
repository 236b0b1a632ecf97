/*
 * Robolectric tests of ArticleActivity against the stub HTTP server. They cover a text article
 * split into chunks with ads between them, and a slideshow shown as pager pages with an ad page in
 * the middle. They also cover an answer that carries no body, and the offline card whose RETRY
 * reloads the article. Each test installs the prebuilt database first, and every test ends by
 * stopping the stub server, whatever that test started.
 */
package bd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.fragments.AdFragment;
import bd.mobile.fragments.articles.SlidePageFragment;
import bd.mobile.helpers.StubServer;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Before
    public void setUp() throws Exception {
        App.installDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails before its own stop, so no server is left listening for the
        // next test.
        StubServer.stop();
    }

    private static ArticleActivity openArticle(int articleId) {
        // The activity reads which article to show from the "article_id" int extra.
        return App.open(ArticleActivity.class, App.intent(ArticleActivity.class).putExtra("article_id", articleId));
    }

    /** Chunks of text with an ad between each two: chunk, ad, chunk, ad, chunk. */
    private static void assertChunksWithAdsBetween(LinearLayout content) {
        // Expects three text chunks at the even indices 0, 2 and 4, and two ad views at 1 and 3,
        // which is why the loop tells them apart by i % 2.
        assertEquals(5, content.getChildCount());
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (i % 2 == 0) {
                assertTrue(((TextView) child).getText().length() > 0);
            } else {
                assertTrue(child.findViewById(R.id.adView) instanceof PublisherAdView);
            }
        }
    }

    @Test
    public void textArticleIsShownInChunksWithAdsBetween() throws Exception {
        StubServer.start();
        ArticleActivity article = openArticle(1);
        assertEquals("Reading a Balance Sheet in Ten Minutes", ((TextView) article.findViewById(R.id.articleTitle)).getText().toString());
        final LinearLayout content = (LinearLayout) article.findViewById(R.id.articleContentLayout);
        // The content is downloaded asynchronously. Before the download the layout holds a single
        // child, as the no-body test shows, so more than one child means the chunks have been laid
        // out.
        StubServer.waitFor(() -> content.getChildCount() > 1);
        assertChunksWithAdsBetween(content);
    }

    @Test
    public void slideshowIsShownAsPagesWithTheAdPageInTheMiddle() throws Exception {
        StubServer.start();
        ArticleActivity article = openArticle(4);
        final ViewPager slides = (ViewPager) article.findViewById(R.id.articleSlides);
        // The pager only becomes visible once the slides have loaded, and the text container is
        // hidden at the same time.
        StubServer.waitFor(() -> slides.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, article.findViewById(R.id.articleContentContainer).getVisibility());

        // Four slides and the ad page between the second and the third.
        assertEquals(5, slides.getAdapter().getCount());
        // With four slides, the ad page sits at index 2, so the slides are at 0, 1, 3 and 4.
        assertTrue(slides.getAdapter().instantiateItem(slides, 2) instanceof AdFragment);
        assertTrue(slides.getAdapter().instantiateItem(slides, 3) instanceof SlidePageFragment);

        TextView title = (TextView) article.findViewById(R.id.articleTitle);
        TextView author = (TextView) article.findViewById(R.id.articleAuthor);
        slides.setCurrentItem(2);
        // Runs the work posted to the main looper, so the header has changed for the ad page
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("are brought to you by", author.getText().toString());
        // On the ad page the header must not show the title that belongs to the slide at index 3.
        assertNotEquals("Four Habits of Effective Team Leaders", title.getText().toString());
        slides.setCurrentItem(3);
        assertEquals("Four Habits of Effective Team Leaders", title.getText().toString());
        assertEquals("Peter Walsh", author.getText().toString());
    }

    @Test
    public void anAnswerWithoutABodyLeavesThePageAsItIs() throws Exception {
        // Takes a listening socket on the stub port without serving anything; the thread below
        // stands in for a server and answers exactly one request.
        final ServerSocket server = StubServer.listen();
        new Thread(() -> {
            // Try-with-resources closes both sockets after that single answer, so any later
            // request finds nothing listening.
            try (ServerSocket listening = server; Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads the request header lines up to the blank line that ends them before
                // answering.
                while (!request.readLine().isEmpty()) { }
                // A 204 status with an empty header block, so the answer has no body.
                socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
            } catch (IOException e) {
            }
        }).start();
        ArticleActivity article = openArticle(1);
        StubServer.stop();
        // A single child means the page kept its initial layout and added no chunks.
        assertEquals(1, ((LinearLayout) article.findViewById(R.id.articleContentLayout)).getChildCount());
    }

    @Test
    public void offlineCardRetriesOnceTheServerIsBack() throws Exception {
        StubServer.start();
        int port = StubServer.port;
        // Starting and stopping the server records a port with nothing on it, so the first load
        // fails and the same port can be reused later.
        StubServer.stop();

        ArticleActivity article = openArticle(1);
        final LinearLayout content = (LinearLayout) article.findViewById(R.id.articleContentLayout);
        // The initial child plus the offline card.
        StubServer.waitFor(() -> content.getChildCount() == 2);
        assertEquals("Tssk tssk, connect to the Internet to read this article.", ((TextView) content.findViewById(R.id.cardTitle)).getText().toString());
        Button retry = (Button) content.findViewById(R.id.cardButtonRight);
        assertEquals("RETRY", retry.getText().toString());

        // Restarts on the recorded port, so the retry reaches the same address the failed load
        // used.
        StubServer.start(port);
        retry.performClick();
        // Once the chunks arrive, the five-child check also proves that the offline card was
        // removed.
        StubServer.waitFor(() -> content.getChildCount() > 2);
        assertChunksWithAdsBetween(content);
    }
}
