/*
 * Shows the flashcard decks screen: it starts the deck downloads, builds three fragment pages in a
 * TabsAdapter, and hands that adapter to a ViewPager and a SlidingTabLayout. Setup order matters.
 * The tab row reads the pager's adapter and its own tab settings only when setViewPager runs, so
 * both must be in place first. The action bar's new-deck item inserts a deck row and opens the
 * editor with the new row id. If there is no app user, it sends the user to the login screen
 * instead.
 */
package bd.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import bd.mobile.adapters.TabsAdapter;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.fragments.decks.FavoritesFragment;
import bd.mobile.fragments.decks.TopFragment;
import bd.mobile.fragments.decks.YouFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.Sync;
import bd.mobile.ui.SlidingTabLayout;

import com.google.android.gms.analytics.Tracker;

import java.util.Date;

/**
 * Flashcard decks in three tabs: trending, favourite and the user's own. Opening it fetches the
 * recommended decks the first time and syncs a logged in user's decks.
 */
public class DecksActivity extends ActionBarActivity {

    // Context and Helpers
    private Context context;
    private Helper helper;
    private Tracker googleTracker;

    // Tracker name
    String trackerBaseName = "DecksActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Color the status bar if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window flag must be set before the status bar colour has any effect, and both
            // run before super.onCreate.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.BD_PrimaryDark));
        }
        super.onCreate(savedInstanceState);

        // Same tab and pager layout as the lists screen
        setContentView(R.layout.activity_lists);
        // Pairs with the reverse animations in onPause, so opening and leaving this screen look
        // symmetric.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

        context = this;
        helper = (Helper) getApplication();
        // The Helper is shared by the whole application, and each activity points it at itself on
        // creation.
        helper.setContext(context);

        User user = helper.getAppUser();
        Sync sync = new Sync(context);
        // Recommended decks are requested for every user, logged in or not, with the id of
        // whatever user the Helper holds.
        sync.getRecommendedDecks(user.getUser_id());
        if (user.isAppUser()) {
            sync.syncModFlashcards(user.getUser_id(), true);
            sync.syncFavoriteFlashcards(Helper.getYmdHisFormat(), user.getUser_id(), true);
        }

        TabsAdapter tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        // Positions 0, 1 and 2 are added in order, so each insert lands at the end of the title
        // and fragment lists.
        tabsAdapter.addTab("TOP", new TopFragment(), 0);
        tabsAdapter.addTab("FAVORITES", new FavoritesFragment(), 1);
        tabsAdapter.addTab("YOU", new YouFragment(), 2);

        ViewPager viewPager = (ViewPager) findViewById(R.id.listTabsPager);
        // With three pages, a limit of two keeps every page alive however far the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabsAdapter);
        // The tab row registers its own listener through addOnPageChangeListener in setViewPager,
        // which the pager keeps apart from this one.
        viewPager.setOnPageChangeListener(tabsAdapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.listTabs);
        // Must come before setViewPager, which inflates this layout once per page.
        slidingTabLayout.setCustomTabView(R.layout.slide_tab, R.id.slideTabTextView);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.BD_PrimaryDark));
        // Also read only inside setViewPager, so it has to be set before the call below.
        slidingTabLayout.setDistributeEvenly(true);
        // Reads the adapter set on the pager above; calling this before setAdapter would find no
        // pages.
        slidingTabLayout.setViewPager(viewPager);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));
        }

        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_decks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent.
                finish();
                return true;
            case R.id.action_new_deck:
                newDeck();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new deck belongs to the app user, so without one the login screen opens instead.
     */
    private void newDeck() {
        User user = helper.getAppUser();
        // A user who is not an app user cannot own a deck, so the method stops here after opening
        // the login screen.
        if (!user.isAppUser()) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        FlashcardDeck deck = new FlashcardDeck(context);
        deck.setName("New deck");
        // The deck is stored with server id 0 and upload flag 1, with its owner and update time
        // taken from the current user and clock.
        deck.setServer_id(0);
        deck.setUser_id(user.getUser_id());
        // Same date format object the sync calls receive, so local and synced timestamps share one
        // format.
        deck.setDt_update(Helper.getYmdHisFormat().format(new Date()));
        deck.setUpload_to_server(1);
        // insert returns a long row id, which is cast to int to match the "deck_id" extra the
        // editor reads.
        int deckId = (int) deck.insert();

        Intent intent = new Intent(context, DeckEditActivity.class);
        intent.putExtra("deck_id", deckId);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reverse of the pair set in onCreate, played as this screen leaves.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
