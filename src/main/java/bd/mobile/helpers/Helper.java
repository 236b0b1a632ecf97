/*
 * Application-wide helper shared by the screens. It sets up the image loader once at startup, then
 * offers analytics hits, API address building, image and ad loading, category and article list
 * building, preference lookups, speech, and small string and hashing utilities. Most instance
 * methods work through the context stored by setContext, so a screen must call setContext before
 * using them, and the stored context is whichever caller set it last. loadCategoryListings feeds
 * loadArticleList, which in turn calls loadImage and loadAd to fill a LinearLayout row by row.
 */
package bd.mobile.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.ArticleActivity;
import bd.mobile.CategoryActivity;
import bd.mobile.MainActivity;
import bd.mobile.R;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Article;
import bd.mobile.db.Category;
import bd.mobile.db.Term;
import bd.mobile.db.User;
import bd.mobile.ui.FontCache;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class Helper extends Application {

    private static final String trackerId = "UA-XXXXXXXX-X";

    /**
     * Each endpoint getter below appends a path to baseUrl, which ends in a slash, so the paths
     * start without one.
     */
    static String
            baseUrl = "https://www.sampleglossary.example/",
            thumbnailBaseUrl = "http://www.quizsite.example/images/default-user-icons/"
    ;

    private ImageLoader imageLoader;
    private Context context;
    private Boolean volumeSpammingCheck = false;

    private TextToSpeech textToSpeech;

    @Override public void onCreate() {
        super.onCreate();
        // Initialises the image loader singleton once per process; loadImage depends on this
        // having run.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()
        ).build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Every instance method that reads context uses the last value passed here.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Creates a new tracker from the analytics singleton on each call; TermFragment keeps the one
     * it gets in a field.
     */
    public synchronized Tracker getTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker googleTracker = analytics.newTracker(trackerId);
        return googleTracker;
    }

    /**
     * The screen name is set on the tracker itself, so later hits sent from the same tracker also
     * carry it.
     */
    public void trackPage(Tracker tracker,String currentScreen) {
        tracker.setScreenName(currentScreen);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackEvent(Tracker tracker,String category,String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Builds a fresh User on the stored context on every call and fills it through loadAppUser.
     */
    public User getAppUser() {
        User user = new User(this.context);
        user.loadAppUser();
        return user;
    }

    public static String getDefaultTypefaceString() { return "fonts/Roboto/Roboto-Regular.ttf"; }
    public static String getBoldTypefaceString() { return "fonts/Roboto/Roboto-Bold.ttf"; }
    public static String getTitleBoldTypefaceString() { return "fonts/LiberationSans/LiberationSans-Bold.ttf"; }
    public static String getHandshakeUrl() { return baseUrl + "api/mobile/secure/handshake.php"; }
    public static String getApiUrl() { return baseUrl + "api/mobile/secure/get.php"; }
    public static String getSearchUrl() { return baseUrl + "api/mobile/secure/search.php"; }
    public static String getUserUrl() { return baseUrl + "flashcards/mobile/api/user.php"; }
    public static String getDeckUrl() { return baseUrl + "flashcards/mobile/api/deck.php"; }
    public static String getSyncUrl() { return baseUrl + "flashcards/mobile/api/sync_flashcards.php"; }
    public static String getThumbnailBaseUrl() { return thumbnailBaseUrl; }

    /**
     * The two option sets differ only in the rounded displayer. Both show the cancel icon for an
     * empty or failed URI and cache in memory and on disk. A radius of zero or below keeps square
     * corners.
     */
    public void loadImage(String uri, ImageView imageView, int roundedCornerRadius) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_action_cancel)
                .showImageOnFail(R.drawable.ic_action_cancel)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        if (roundedCornerRadius > 0) {
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_action_cancel)
                    .showImageOnFail(R.drawable.ic_action_cancel)
                    .displayer(new RoundedBitmapDisplayer(roundedCornerRadius))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        // The listeners are empty, so the caller sees a failure only through the fallback icon.
        imageLoader.displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {
            }

            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
        }, new ImageLoadingProgressListener() {
            @Override public void onProgressUpdate(String imageUri, View view, int current, int total) {
            }
        });
    }

    /**
     * Each output channel is the equal-weight average of red, green and blue plus 50, and alpha
     * stays as it is. For example, a pixel of 90, 150, 60 becomes about 0.33 × 300 + 50 = 149 in
     * every channel.
     */
    public void setBlackAndWhite(ImageView imageView) {
        int brightness = 50;
        float[] colorMatrix = new float[] {
                        .33f, .33f, .33f, 0, brightness,
                        .33f, .33f, .33f, 0, brightness,
                        .33f, .33f, .33f, 0, brightness,
                        0,    0,    0,    1, 0 };
        ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        imageView.setColorFilter(colorFilter);
    }

    /**
     * Further calls are ignored while the flag is set. It clears one second after speech starts,
     * or at once if the engine fails to start. The previous call's engine is shut down first.
     */
    public void hearPronunciation(final String termToSpeak) {
        if (!volumeSpammingCheck) {
            volumeSpammingCheck = true;
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.US);
                        // QUEUE_FLUSH drops anything still queued on this engine before speaking.
                        textToSpeech.speak(termToSpeak, TextToSpeech.QUEUE_FLUSH, null);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                volumeSpammingCheck = false;
                            }
                        }, 1000);
                    } else {
                        volumeSpammingCheck = false;
                    }
                }
            });
        }
    }

    /**
     * Values no longer than length once trimmed come back untouched and untrimmed. Example:
     * truncate("abcdef", 3) gives "abc..".
     */
    public String truncate(String value, int length) {
        // The comparison uses the trimmed text; a null value or a negative length throws here.
        if (value.trim().length() > length) {
            value = value.trim();
            value = value.substring(0, length) + "..";
        }
        return value;
    }

    /**
     * Joins the trimmed parts with the separator. Earlier parts made only of spaces are skipped
     * along with their separator, and the last part is always appended, even if blank. implode(",
     * ", "a", " ", "b") gives "a, b", while implode(", ", "a", "") gives "a, ".
     */
    public static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            //data.length - 1 => to not add separator at the end
            if (i == data.length - 1) {
                sb.append(data[i].trim());
                break;
            } else if (!data[i].matches(" *")) {
                sb.append(data[i].trim());
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a new UTC formatter on each call, so callers never share one instance.
     */
    public static SimpleDateFormat getYmdHisFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * The toast is built with the stored context; the activity is used only for runOnUiThread when
     * the caller is off the main thread.
     */
    public void showMessageToast(final String message, Activity activity, final int length) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, length).show();
        } else {

            // If not perform on main thread
            activity.runOnUiThread(new Runnable() {

                @Override public void run() {
                    Toast.makeText(context, message, length).show();
                }
            });

        }
    }

    /**
     * Returns color resource IDs, not color values, in a new array on each call.
     */
    public static int[] getFilters() {
        return new int[] {
                R.color.PurpleFilterOld,
                R.color.CrimsonFilterOld,
                R.color.GreenFilterOld,
                R.color.BD_PrimaryLight,
                R.color.OrangeFilterOld
        };
    }

    /**
     * Inflates one category block, fills its title, image, term list and article list, and appends
     * it to categoryListings. When the category has terms, the stored context must be a
     * MainActivity, because the term adapter casts it.
     */
    public void loadCategoryListings(
            LinearLayout categoryListings,
            LayoutInflater layoutInflater,
            final Category category,
            final Typeface titleTypeface,
            final Typeface defaultTypeface
    ) {
        View categoryListing = layoutInflater.inflate(R.layout.list_item_categories_home, null);
        LinearLayout categoryArticles = (LinearLayout)categoryListing.findViewById(R.id.categoryArticles);
        ListView categoryTerms = (ListView)categoryListing.findViewById(R.id.categoryTerms);
        ImageView categoryImage = (ImageView)categoryListing.findViewById(R.id.categoryImage);

        TextView categoryTitle = (TextView)categoryListing.findViewById(R.id.categoryTitle);
        final TextView termCategoryText = (TextView)categoryListing.findViewById(R.id.termCategoryText);

        categoryTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(context, CategoryActivity.class);
                intent.putExtra("category", category);
                // The new-task flag is needed because startActivity is called on the Application,
                // not on an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        categoryTitle.setText(category.getName());
        categoryTitle.setTypeface(titleTypeface);
        termCategoryText.setTypeface(defaultTypeface);
        loadImage(category.getAssetImage(), categoryImage, 0);

        Term term = new Term(context);
        // Loads up to maxTermsHome terms. When there are none, the article list uses the
        // maxArticlesHomeAlternate count instead, and the term list's parent and its label are
        // hidden.
        ArrayList<Term> terms = term.getTermsByCategory(category, context.getResources().getInteger(R.integer.maxTermsHome));
        Article article = new Article(context);
        ArrayList<Article> articles;
        if (terms.size() > 0) {
            articles = article.getArticlesByCategory(category, context.getResources().getInteger(R.integer.maxArticlesHome));
        } else {
            articles = article.getArticlesByCategory(category, context.getResources().getInteger(R.integer.maxArticlesHomeAlternate));

            LinearLayout layout = (LinearLayout)categoryTerms.getParent();
            layout.setVisibility(View.GONE);
            termCategoryText.setVisibility(View.GONE);
        }

        // A null slug makes loadArticleList look up each article's category by the article's ID.
        loadArticleList(categoryArticles, layoutInflater, articles, null);

        if (terms.size() > 0) {
            categoryTerms.setAdapter(new ListAdapter(
                this, context, R.layout.list_item_terms, terms, false, false,
                    (MainActivity)context
            ));
        }
        categoryListings.addView(categoryListing);
    }

    /**
     * Appends one row per article to articleList: an image layout when the article has an image, a
     * text preview otherwise, and a click that opens ArticleActivity with the article ID. The
     * index starts at 1, and an ad follows every DISPLAY_ADS_INTERVAL-th row until ADS_CAP ads
     * have been added. With interval 3, cap 2 and 10 articles, ads follow rows 3 and 6, and row 9
     * gets none. An empty list adds nothing.
     */
    public void loadArticleList(LinearLayout articleList, LayoutInflater layoutInflater, ArrayList<Article> articles, String categorySlug) {
        final Typeface titleTypeface = FontCache.get(Helper.getTitleBoldTypefaceString(), context);
        final Typeface defaultTypeface = FontCache.get(Helper.getDefaultTypefaceString(), context);

        int numOfAds = 0;

        final int ADS_CAP = this.getResources().getInteger(R.integer.AD_CAP);
        final int DISPLAY_ADS_INTERVAL = this.getResources().getInteger(R.integer.AD_FREQUENCY_ARTICLE_LIST);

        if (articles.size() > 0) {
            Boolean hasImage = true;

            int index = 1;
            for (final Article article : articles) {
                final Category category = new Category(context);
                if (categorySlug != null) {
                    category.loadBySlug(categorySlug);
                } else {
                    category.loadCategoryByArticleId(article.getId());
                }

                Boolean showingImage = false;
                if (article.hasImage()) { showingImage = true; }

                int articleLayoutId = returnArticleLayout(showingImage);
                View articleLayout = layoutInflater.inflate(articleLayoutId, null);
                TextView articleCategoryText = (TextView)articleLayout.findViewById(R.id.articleCategoryText);
                TextView articleAuthor = (TextView)articleLayout.findViewById(R.id.articleAuthor);
                TextView articleTitle = (TextView)articleLayout.findViewById(R.id.articleTitle);
                TextView articlePreview = (TextView)articleLayout.findViewById(R.id.articlePreview);

                articleTitle.setTypeface(titleTypeface);
                articleAuthor.setTypeface(defaultTypeface);
                articleCategoryText.setTypeface(defaultTypeface);

                articleAuthor.setText(article.getAuthor());
                articleTitle.setText(Html.fromHtml(article.getTitle()));

                if (categorySlug != null) {
                    articleCategoryText.setVisibility(View.GONE);
                }

                if (showingImage) {
                    ImageView articleImage = (ImageView)articleLayout.findViewById(R.id.articleImage);

                    String image = "assets://images/" + category.getImage();
                    if (article.hasImage()) {
                        image = article.getImage();
                    }
                    loadImage(image, articleImage, 0);
                    articleList.addView(articleLayout);
                } else {
                    articlePreview.setTypeface(defaultTypeface);
                    articlePreview.setText(article.getContentPreview());
                    articleList.addView(articleLayout);
                }

                articleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(context, ArticleActivity.class);
                        intent.putExtra("article_id", article.getId());
                        context.startActivity(intent);
                    }
                });

                if (index % DISPLAY_ADS_INTERVAL == 0 && numOfAds < ADS_CAP) {
                    loadAd(articleList, layoutInflater, R.integer.AD_MEDIUM);
                    numOfAds++;
                }

                index++;
            }
        }
    }

    /**
     * Always inflates the medium ad layout and starts a request for it. The ad is attached only to
     * a LinearLayout or a RelativeLayout; for any other view type nothing is attached, but the ad
     * view is still returned. The return value is the ad view itself, not the inflated wrapper.
     */
    public View loadAd(
        View layout, LayoutInflater layoutInflater, final int size
    ) {
        View adView = layoutInflater.inflate(R.layout.ad_medium, null);
        final PublisherAdView mAdView = (PublisherAdView)adView.findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (layout instanceof LinearLayout) {
            ((LinearLayout) layout).addView(adView);
        } else if (layout instanceof RelativeLayout) {
            ((RelativeLayout) layout).addView(adView);
        }

        return mAdView;
    }

    private int returnArticleLayout(Boolean showingImage) {
        return showingImage ? R.layout.list_item_article_image : R.layout.list_item_article_no_image;
    }

    /**
     * Shows the system chooser for plain text, started from the stored context.
     */
    public void share(String urlText) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, urlText);
        context.startActivity(Intent.createChooser(intent, "Share with"));
    }

    /**
     * The preference is stored as a string and parsed, so "18" gives 18.0. When it is unset, the
     * integer resource default is used; a non-numeric stored value throws NumberFormatException.
     */
    public float getPreferredFontSize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return Integer.valueOf(prefs.getString("pref_font_size_list", String.valueOf(context.getResources().getInteger(R.integer.setting_default_font_size))));
    }

    /**
     * Like the method after it, this reads the default shared preferences through the stored
     * context and returns false when the key is absent.
     */
    public boolean offlineModeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getBoolean("pref_offline_mode", false);
    }

    public boolean hasCompletedInstallation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        return prefs.getBoolean("pref_installation_complete", false);
    }

    public void installData(LinearLayout parentLayout) {
    }

    /**
     * setBackground exists from API 16; older releases fall back to setBackgroundDrawable.
     */
    public void loadBackground(View layout, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(drawable);
        } else {
            layout.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Each null description or button label hides its view with GONE, while the title is always
     * set.
     */
    public static void loadCardView(FrameLayout card, String title, String des1, String des2, String btn1, String btn2) {
        TextView cardTitle = (TextView)card.findViewById(R.id.cardTitle);
        cardTitle.setText(title);

        TextView cardDescriptionOne = (TextView)card.findViewById(R.id.cardDescriptionOne);
        if (des1 == null) {
            cardDescriptionOne.setVisibility(View.GONE);
        } else {
            cardDescriptionOne.setText(des1);
        }

        TextView cardDescriptionTwo = (TextView)card.findViewById(R.id.cardDescriptionTwo);
        if (des2 == null) {
            cardDescriptionTwo.setVisibility(View.GONE);
        } else {
            cardDescriptionTwo.setText(des2);
        }

        Button cardBtnOne = (Button)card.findViewById(R.id.cardButtonLeft);
        if (btn1 == null) {
            cardBtnOne.setVisibility(View.GONE);
        } else {
            cardBtnOne.setText(btn1);
        }

        Button cardBtnTwo = (Button)card.findViewById(R.id.cardButtonRight);
        if (btn2 == null) {
            cardBtnTwo.setVisibility(View.GONE);
        } else {
            cardBtnTwo.setText(btn2);
        }
    }

    /**
     * Returns true only on the first call after the app's data is created. The flag in the private
     * MyPrefsFile preferences starts as true and is written as false before returning.
     */
    public boolean loadingFirstTime() {
        boolean firstTimeLoading;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        if (settings.getBoolean("first_app_load", true)) {
            settings.edit().putBoolean("first_app_load", false).apply();
            firstTimeLoading = true;
        } else {
            firstTimeLoading = false;
        }
        return firstTimeLoading;
    }

    /**
     * Hex-encodes the MD5 digest of the string's UTF-8 bytes, two lowercase digits per byte,
     * giving 32 characters. If the digest cannot be made, the hash array stays empty and so does
     * the result.
     */
    public static String md5(String string) {
        byte[] hash = {};
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255, written ff. Values
            // under 16 get a leading zero, so 10 becomes 0a.
            int i = (b & 0xFF);
            if (i < 0x10) hex.append('0');
            hex.append(Integer.toHexString(i));
        }
        return hex.toString();
    }
}
