/*
 * Shows one category, passed in the launching intent as a parcel, as a header with its image and
 * name above a swipeable tab strip. onCreate styles the window and action bar, then hands the
 * category to loadContents. loadContents builds an articles tab and, only when the category has
 * terms, a terms tab; both are given the category id. Leaving through the close item or the up
 * button goes through finish, which plays a closing slide that reverses the opening one. Every
 * creation also records a page view under the class's tracker name.
 */
package bd.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import bd.mobile.adapters.TabsAdapter;
import bd.mobile.db.Category;
import bd.mobile.db.Term;
import bd.mobile.fragments.categories.ArticlesFragment;
import bd.mobile.fragments.categories.TermsFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;
import bd.mobile.ui.SlidingTabLayout;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class CategoryActivity extends ActionBarActivity {
    /**
     * Font name that onCreate resolves through FontCache into typeface, which is then applied to
     * the header title.
     */
    private String              titleFont           = Helper.getTitleBoldTypefaceString();
    private Tracker             googleTracker       = null;
    private Context             context;
    private TabsAdapter         mTabsAdapter;
    private Typeface            typeface;
    private Category            category;
    private Boolean             alreadyLoaded           = false;
    private Helper              helper;
    String                      trackerBaseName      = "CategoryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour call exists only from Lollipop on, so older devices skip this
        // block; it runs before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.Black));
        }
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_close_scale);

        setContentView(R.layout.activity_category);

        // Get the category from the intent
        Intent intent = getIntent();
        // The parcel is read into a local variable and copied to the field only after exists()
        // confirms it, so loadContents never works on an unchecked category.
        Category category = intent.getParcelableExtra("category");
        context = this;
        typeface = FontCache.get(titleFont, context);
        // The application object is cast to Helper, so the app's declared application class must
        // be Helper or this cast throws.
        helper = (Helper) getApplication();
        helper.setContext(context);
        if(null!= getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_transparent));
        }
        // For a category that does not exist, the tabs and header stay unfilled and only the page
        // tracking below runs.
        if (category.exists()) {
            this.category = category;
            loadContents();
        }

        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

    }

    private void loadContents() {

        alreadyLoaded = true;

        SlidingTabLayout mSlidingTabLayout;
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.categoryTabs);
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.categoryTabsPager);
        // A limit of 2 keeps the pages on either side of the current one alive, so neither of the
        // two possible tabs is rebuilt when the user swipes.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(mTabsAdapter);
        pager.setOnPageChangeListener(mTabsAdapter);


        /**
         *          ARTICLE TAB
         */
        Bundle bundleOfArguments = new Bundle();
        bundleOfArguments.putInt("category_id", category.getId());
        ArticlesFragment articlesFragment = new ArticlesFragment();
        articlesFragment.setArguments(bundleOfArguments);
        mTabsAdapter.addTab("ARTICLES", articlesFragment, 0);

        /**
         *          TERM TAB
         */
        Term categoryTerms = new Term(context);
        // Only the size of the returned list is used: with no terms the strip is hidden and the
        // pager holds only the articles page.
        ArrayList<Term> terms = categoryTerms.getTermsByCategory(category, 1);
        if (terms.size() == 0) {
            mSlidingTabLayout.setVisibility(View.GONE);
        } else {
            TermsFragment termsFragment = new TermsFragment();
            termsFragment.setArguments(bundleOfArguments);
            mTabsAdapter.addTab("TERMS", termsFragment, 1);
        }
        // The strip is styled and bound to the pager with setViewPager only after every tab has
        // been added to the adapter.
        mSlidingTabLayout.setCustomTabView(R.layout.slide_tab, R.id.slideTabTextView);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.BD_PrimaryDark));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(pager);


        /**
         * SET CATEGORY HEADER
         */
        ImageView categoryImage = (ImageView) findViewById(R.id.categoryImage);
        helper.loadImage(category.getAssetImage(), categoryImage, 0);
        TextView categoryTitle = (TextView) findViewById(R.id.categoryTitle);
        categoryTitle.setText(category.getName());
        categoryTitle.setTypeface(typeface);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_category, menu);

        MenuItem close = menu.findItem(R.id.action_close);
        // The close item calls finish, so the overridden finish below also plays the closing
        // animation.
        close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                finish();
                return false;
            }
        });



        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                // The up button finishes this activity instead of navigating to a parent screen.
                this.finish();

                return super.onOptionsItemSelected(item);
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This pair reverses the one in onCreate: the page slides out to the bottom while the
        // screen beneath scales back in.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_slide_out_bottom);
    }
}
