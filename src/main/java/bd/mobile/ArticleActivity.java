/*
 * Shows one stored article: the record is loaded locally by id, its title and author fill the
 * header, and the body is fetched from the API unless offline mode is on. On success,
 * loadArticleContent either builds a swipeable slideshow with an ad page inserted halfway, or,
 * when the body is not slideshow JSON, splits the text into chunks with ads between them. A
 * network failure or offline mode leads to loadOfflineNotification, whose retry button calls
 * loadArticle again. The slide lists, slidesCount and adSlide are shared by loadArticleContent,
 * the page-change listener, the back button and the inner pager adapter.
 */
package bd.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.db.Article;
import bd.mobile.fragments.AdFragment;
import bd.mobile.fragments.articles.SlidePageFragment;
import bd.mobile.helpers.Citation;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;
import bd.mobile.ui.FontCache;
import bd.mobile.ui.ZoomOutPageTransformer;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends ActionBarActivity {

    private Context context;

    private Helper helper;

    private Toolbar toolbar;

    /**
     * Typeface name resolved through FontCache in loadArticle and reused for the header and every
     * text chunk.
     */
    private String font = Helper.getDefaultTypefaceString();
    private Typeface typeface;
    /**
     * Number of pager pages; after loadArticleContent it also counts the inserted ad page, and the
     * adapter reports it as its page count.
     */
    private int slidesCount = 0;
    /**
     * Pager index of the ad page, half the original slide count by integer division, e.g. 5 slides
     * give index 2.
     */
    private int adSlide = 0;
    /**
     * Makes the back button step through slides instead of leaving; it is set as soon as content
     * parsing begins.
     */
    private Boolean isSlideshow = false;
    private int articleId = 0;
    private Article article = null;

    private ViewPager articleSlides;

    private PagerAdapter mPagerAdapter;
    /**
     * Parallel lists indexed by pager position, holding an empty entry at adSlide.
     */
    private ArrayList<String> slideTitles = new ArrayList<String>(),
            slideImages = new ArrayList<String>(),
            slideContents = new ArrayList<String>();
    /**
     * Set once the offline card has been shown so repeated failures do not stack cards; cleared
     * when content later loads as text.
     */
    private Boolean offlineNoticed = false;

    private Tracker googleTracker;
    String trackerBaseName = "ArticleActivity";

    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour can only be set on Lollipop and later, and it needs the system-bar
        // background flag first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.Black));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        offlineNoticed = false;

        // A missing extra yields 0, which ends the activity below.
        articleId = getIntent().getIntExtra("article_id", 0);

        context = this;
        // The application object doubles as the shared helper and is told which activity is
        // current before any helper call.
        helper = (Helper) getApplication();
        helper.setContext(context);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_white));
        }

        if (articleId > 0) {
            loadArticle(articleId);
        } else {
            // finish() does not return, so the tracking below still runs for an invalid id.
            this.finish();
        }

        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

    }

    /**
     * Fills the header from the local record and requests the article body; calling it again, as
     * the retry button does, repeats the whole load.
     */
    private void loadArticle(int articleId) {
        article = new Article(context);
        article.loadById(articleId);

        if (article != null) {
            typeface = FontCache.get(font, context);

            final TextView
                    articleTitle = (TextView) findViewById(R.id.articleTitle),
                    articleAuthor = (TextView) findViewById(R.id.articleAuthor);

            articleTitle.setText(Html.fromHtml(article.getTitle()));
            articleAuthor.setText(article.getAuthor());

            articleTitle.setTypeface(typeface);
            articleAuthor.setTypeface(typeface);

            // nextInt(2) + 1 is 1 or 2, so about half the time the title takes the dark primary
            // colour and otherwise keeps its layout colour.
            int randomColor = new Random().nextInt(2) + 1;
            switch (randomColor) {
                case 1:
                    articleTitle.setTextColor(getResources().getColor(R.color.BD_PrimaryDark));
                    break;
            }

            final RequestParams requestParams = new RequestParams();

            requestParams.add("type", "get_article");
            requestParams.add("article_id", String.valueOf(article.getId()));

            // With offline mode on, no request is made and the offline card is shown straight
            // away.
            if (!helper.offlineModeEnabled()) {
                RestClient.get(Helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            // The reply is decoded as UTF-8, and its content field, itself either
                            // slideshow JSON or plain text, is handed on.
                            String result = new String(response, Charset.forName("UTF-8"));
                            JSONObject data = new JSONObject(result);
                            // A reply that is not JSON or has no content string throws here and is
                            // caught below, leaving the body unchanged.
                            String content = data.getString("content");

                            loadArticleContent(content);
                        } catch (JSONException | NullPointerException e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // Any network failure, whatever the status code, shows the offline card
                        // with its retry button.
                        final LinearLayout articleContentLayout = (LinearLayout) findViewById(R.id.articleContentLayout);
                        final TextView articleContent = (TextView) findViewById(R.id.articleContent);

                        String offlineNoticeContent = "Tssk tssk, connect to the Internet to read this article.";

                        loadOfflineNotification(articleContentLayout, articleContent, offlineNoticeContent);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            } else {
                final LinearLayout articleContentLayout = (LinearLayout) findViewById(R.id.articleContentLayout);
                final TextView articleContent = (TextView) findViewById(R.id.articleContent);

                String offlineNoticeContent = getResources().getString(R.string.offline_mode_error_message);

                loadOfflineNotification(articleContentLayout, articleContent, offlineNoticeContent);
            }
        }
    }

    /**
     * Moves the pager to newPosition unless it is negative; nothing happens while the pager is not
     * in the layout.
     */
    public void slideToPrev(int newPosition) {
        ViewPager articleSlidesPager = (ViewPager) findViewById(R.id.articleSlides);
        if (articleSlidesPager != null) {
            if (newPosition >= 0) {
                articleSlidesPager.setCurrentItem(newPosition);
            }
        }
    }

    /**
     * Forward counterpart; accepts positions up to slidesCount, one past the last page index.
     */
    public void slideToNext(int newPosition) {
        ViewPager articleSlidesPager = (ViewPager) findViewById(R.id.articleSlides);
        if (articleSlidesPager != null) {
            if (newPosition <= slidesCount) {
                articleSlidesPager.setCurrentItem(newPosition);
            }
        }
    }

    /**
     * Tries to read content as slideshow JSON with a slides array; any JSONException, including
     * when content is plain text, falls through to the chunked text layout in the catch block.
     */
    private void loadArticleContent(String content) {
        articleSlides = (ViewPager) findViewById(R.id.articleSlides);

        try {
            isSlideshow = true;

            JSONObject contentJson = new JSONObject(content);

            JSONArray slides = contentJson.getJSONArray("slides");

            slidesCount = slides.length();
            adSlide = (int) Math.ceil(slidesCount / 2);

            JSONArray slidesWithAd = new JSONArray();

            // Empty placeholder that ends up at adSlide; the adapter shows an ad there and never
            // reads these fields.
            JSONObject extraJson = new JSONObject("{\"title\":\"\",\"image\":\"\",\"content\":\"\"}");

            // Copies slides before adSlide, puts the placeholder at adSlide and shifts the rest up
            // by one, carrying each slide in extraJson to the next pass. For 5 slides and adSlide
            // 2 the result is s0, s1, placeholder, s2, s3, s4, and the extra pass places the last
            // carried slide.
            for (int i = 0; i <= slidesCount; i++) {
                if (i < adSlide) {
                    slidesWithAd.put(slides.getJSONObject(i));
                } else {
                    slidesWithAd.put(extraJson);
                    if (i != slidesCount) {
                        extraJson = slides.getJSONObject(i);
                    }
                }
            }

            JSONObject slide;

            // Now counts the ad page too, matching the length of slidesWithAd.
            slidesCount++;

            for (int i = 0; i < slidesCount; i++) {
                slide = slidesWithAd.getJSONObject(i);

                // Each slide needs title, image and content strings; a missing one throws, and the
                // text layout is used instead.
                slideTitles.add(i, slide.getString("title"));
                slideImages.add(i, slide.getString("image"));
                slideContents.add(i, slide.getString("content"));
            }

            mPagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
            articleSlides.setPageTransformer(true, new ZoomOutPageTransformer());
            articleSlides.setAdapter(mPagerAdapter);
            articleSlides.setOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            View articleDivider = findViewById(R.id.articleDivider);

                            TextView
                                    articleTitle = (TextView) findViewById(R.id.articleTitle);

                            TextView
                                    articleAuthor = (TextView) findViewById(R.id.articleAuthor);

                            // On the ad page the header switches to the sponsor notice and the
                            // divider is hidden; any other page restores the article title and
                            // author.
                            if (position == adSlide) {
                                articleDivider.setVisibility(View.INVISIBLE);

                                articleTitle.setText("BusinessDictionary Slideshows");
                                articleAuthor.setText("are brought to you by");
                            } else {
                                articleDivider.setVisibility(View.VISIBLE);

                                articleTitle.setText(Html.fromHtml(article.getTitle()));
                                articleAuthor.setText(article.getAuthor());
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

            ScrollView articleContentContainer = (ScrollView) findViewById(R.id.articleContentContainer);

            // The scrolling text view and the pager share the screen, and only one is visible at a
            // time.
            articleContentContainer.setVisibility(View.GONE);
            articleSlides.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            TextView articleContent = (TextView) findViewById(R.id.articleContent);

            // A successful load after the offline card was shown hides the card, shows the content
            // view again and resets the flag, and the text is then laid out as on a first load.
            if (offlineNoticed) {
                FrameLayout cardViewContainer = (FrameLayout) findViewById(R.id.cardViewContainer);
                cardViewContainer.setVisibility(View.GONE);

                articleContent.setVisibility(View.VISIBLE);

                offlineNoticed = false;
            }
                // Clears earlier chunks and ads so a reload does not duplicate them.
                LinearLayout layout = (LinearLayout) findViewById(R.id.articleContentLayout);

                layout.removeAllViews();

                String tag = "<br/>";
                // Line breaks become HTML breaks so Html.fromHtml keeps them and the chunker can
                // split on them.
                String s = content.replaceAll("(\r\n|\n)", tag);
                int ADS_CAP = getResources().getInteger(R.integer.AD_CAP);
                int start = 0;
                int end = 0;
                int prevStop = -1;
                // Chunk count from the configured chunk size, capped at AD_CAP + 1 so at most
                // AD_CAP ads sit between chunks.
                int numOfChunks = (int) Math.ceil((double) s.length() / getResources().getInteger(R.integer.articleChunkCharacters));

                if (numOfChunks >= ADS_CAP + 1) {
                    numOfChunks = ADS_CAP + 1;
                }

                // Each chunk starts at its nominal offset or where the previous one stopped,
                // whichever is later, and ends just past the first <br/> at or after its nominal
                // end. With a chunk size of 1000 and a break starting at 1040, chunk 0 covers 0 to
                // 1045 and chunk 1 starts at 1045 instead of 1000.
                for (int i = 0; i < numOfChunks; i++) {
                    start = (i * getResources().getInteger(R.integer.articleChunkCharacters));
                    start = (start < prevStop) ? prevStop : start;
                    end = (start + getResources().getInteger(R.integer.articleChunkCharacters)) - 1;
                    end = (end >= s.length()) ? s.length() - 1 : end;
                    try {
                        // If the nominal end sits within five characters of the text end, this
                        // substring throws and the chunk runs to the end of the text; with no
                        // later break, indexOf gives -1 and the cut stays at the nominal end plus
                        // the tag length.
                        if (!s.substring(end, end + tag.length()).equals(tag)) {
                            int pos = s.substring(end).indexOf(tag);
                            if (pos > 0) {
                                end += pos;
                            }
                        }
                        end += tag.length();
                        prevStop = end;
                    } catch (Exception e1) {
                        end = s.length();
                        prevStop = end;
                    }

                    // The last chunk always takes the remaining text, so nothing is dropped when
                    // the cap reduced the chunk count.
                    if (i == numOfChunks - 1) {
                        end = s.length();
                    }

                    TextView chunk = (TextView) getLayoutInflater().inflate(R.layout.fragment_article_chunk, null);
                    chunk.setText(Html.fromHtml(s.substring(start, end)));
                    chunk.setTextSize(helper.getPreferredFontSize());
                    chunk.setTypeface(typeface);

                    layout.addView(chunk);

                    // No ad follows the last chunk or a chunk that already reached the end of the
                    // text.
                    if (i != numOfChunks - 1 && end != s.length()) {
                        helper.loadAd(layout, getLayoutInflater(), R.integer.AD_MEDIUM);
                    }
                }
        }
    }

    @Override
    public void onBackPressed() {
        // In a slideshow, back steps one slide earlier and only leaves the activity from the first
        // slide.
        if (isSlideshow) {
            if (articleSlides.getCurrentItem() == 0) {
                super.onBackPressed();
            } else {
                articleSlides.setCurrentItem(articleSlides.getCurrentItem() - 1);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article, menu);
        MenuItem closeItem = menu.findItem(R.id.action_close), shareItem = menu.findItem(R.id.action_share);

        // Returning false leaves the item unconsumed, so onOptionsItemSelected still runs after
        // this listener.
        closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                finish();
                return false;
            }
        });

        shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The shared text is built from the loaded article's title and URL.
                Citation citation = new Citation(null);
                helper.share(citation.getSimpleShare(article.getTitle(), article.getUrl()));
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes the activity rather than navigating to a parent screen.
            case android.R.id.home:
                this.finish();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the content text and shows a card titled with the given message whose right button
     * reads RETRY; offlineNoticed limits this to once until content loads again.
     */
    private void loadOfflineNotification(LinearLayout articleContentLayout, TextView articleContent, String title) {
        String btn2 = "RETRY";

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout card = (FrameLayout) inflater.inflate(R.layout.fragment_card_view, null);
        Helper.loadCardView(card, title, null, null, null, btn2);

        if (!this.offlineNoticed) {
            articleContent.setVisibility(View.GONE);

            // One child means only the content text is present, so the card is attached and its
            // button wired; the button is looked up after addView because findViewById only finds
            // attached views.
            if (articleContentLayout.getChildCount() == 1) {
                articleContentLayout.addView(card);

                Button retry = (Button) findViewById(R.id.cardButtonRight);
                helper.loadBackground(retry, context.getResources().getDrawable(R.drawable.button_online));

                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry repeats the whole load, and a later text load hides the card
                        // again.
                        loadArticle(articleId);
                        Toast.makeText(context, "Trying to reload the article, please wait ...", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                card.setVisibility(View.VISIBLE);
            }

            this.offlineNoticed = true;
        }
    }

    /**
     * Builds pages on demand from the shared slide lists; FragmentStatePagerAdapter keeps only
     * nearby fragments and saves the state of the rest.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle;

            // The ad page gets no slide data, only a flag marking it as the slideshow ad.
            if (position == adSlide) {
                fragment = new AdFragment();

                bundle = new Bundle();
                bundle.putBoolean("isSlideshowAd", true);

                fragment.setArguments(bundle);
            } else {
                fragment = new SlidePageFragment();

                bundle = new Bundle();
                bundle.putString("slideTitle", slideTitles.get(position));
                bundle.putString("slideImage", slideImages.get(position));
                bundle.putString("slideContent", slideContents.get(position));
                bundle.putInt("slidePosition", position);
                // lastPosition is the highest page index including the ad page, e.g. 5 for six
                // pages.
                bundle.putInt("lastPosition", slidesCount - 1);

                fragment.setArguments(bundle);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return slidesCount;
        }
    }
}
