/*
 * Hosts the home fragment inside a navigation drawer and starts the background work each time the
 * activity is created: a DataService command, a partial term download and, for a logged in user, a
 * term sync. The drawer is rebuilt on every resume from the login state and the category table.
 * Group positions are fixed by the constants, and the click listeners switch on those same
 * positions. The last group logs in or out. Logging out syncs the user's terms first, then clears
 * the user, their favourites and their decks, and rebuilds the drawer.
 */
package bd.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import bd.mobile.adapters.NavigationAdapter;
import bd.mobile.db.Category;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.db.User;
import bd.mobile.fragments.HomeFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.Sync;
import bd.mobile.service.DataService;
import bd.mobile.ui.DrawerItem;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The home screen in a navigation drawer. Starting it also starts the background downloads and,
 * for a logged in user, the favourite terms sync.
 */
public class MainActivity extends ActionBarActivity {

    // Drawer group positions
    private static final int HOME = 0, SEARCH = 1, LISTS = 2, FLASHCARDS = 3, CATEGORIES = 4, SETTINGS = 5, LOGIN = 6;

    private Context context;
    private Helper helper;
    private Tracker googleTracker;
    private DrawerLayout drawerLayout;
    /**
     * Its adapter and listeners are replaced on each loadDrawer call.
     */
    private ExpandableListView drawerList;

    /**
     * Page name sent to the analytics tracker in onCreate.
     */
    String trackerBaseName = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Color the status bar if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.BD_PrimaryDark));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        helper = (Helper) getApplication();
        helper.setContext(context);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.navigation_drawer);

        // On recreation the fragment manager restores the earlier HomeFragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeFragment()).commit();
        }

        // Runs on every onCreate, including a rotation, so the downloads are requested again each
        // time.
        startDownloads();

        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other activities point the shared Helper at themselves, so it is pointed back here
        // whenever this screen returns.
        helper.setContext(context);
        // Rebuilt on every resume, so a login or logout elsewhere shows in the last group.
        loadDrawer();
    }

    private void startDownloads() {
        Settings settings = new Settings(context);
        settings.load();

        // Fresh home content only needs the related terms and examples download.
        Intent dataService = new Intent(context, DataService.class);
        dataService.putExtra(DataService.DATASERVICE_COMMAND, settings.homeContentWasSavedWithinPastDay()
                ? DataService.MAINACTIVITY_SYNC : DataService.MAINACTIVITY_TOD);
        startService(dataService);

        Sync sync = new Sync(context);
        // Runs for every user, whether or not they are logged in.
        sync.downloadSomeTerms();

        User user = helper.getAppUser();
        if (user.isAppUser()) {
            // Only an app user has server-side terms to sync.
            sync.syncTerms(Helper.getYmdHisFormat(), user.getUser_id(), true);
        }
    }

    private void loadDrawer() {
        final User user = helper.getAppUser();
        // Sorted by name; the child rows of the categories group follow this list's order, and the
        // child click listener indexes into it.
        final ArrayList<Category> categories = new Category(context).getAllCategories();

        // The names and colors arrays run in parallel with the group constants, so index 4 is
        // "Categories" with GreenFilterOld, and so on.
        String[] names = { "Home", "Search", "Lists", "Flashcards", "Categories", "Settings", user.isAppUser() ? "Logout" : "Login" };
        int[] colors = { R.color.BD_PrimaryDark, R.color.PurpleFilterOld, R.color.CrimsonFilterOld, R.color.BD_Test,
                R.color.GreenFilterOld, R.color.OrangeFilterOld, R.color.BD_PrimaryLight };

        HashMap<Integer, String> groups = new HashMap<>();
        List<DrawerItem> drawerGroups = new ArrayList<>();
        HashMap<DrawerItem, List<DrawerItem>> drawerItems = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            // DrawerItem does not override equals or hashCode, so drawerItems is keyed by
            // instance, and lookups must use the same objects kept in drawerGroups.
            DrawerItem group = new DrawerItem(names[i], R.drawable.ic_navigation_item, colors[i]);
            groups.put(i, names[i]);
            drawerGroups.add(group);
            drawerItems.put(group, new ArrayList<DrawerItem>());
        }
        for (Category category : categories) {
            // Every child goes under the categories group, in the same order as categories, so a
            // child position equals a list index.
            drawerItems.get(drawerGroups.get(CATEGORIES)).add(new DrawerItem(category.getName(), R.drawable.ic_navigation_item, colors[CATEGORIES]));
        }

        drawerList.setAdapter(new NavigationAdapter(context, helper, groups, drawerGroups, drawerItems));

        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // HOME falls through to default: the drawer only closes, since the home fragment
                // is already shown.
                switch (groupPosition) {
                    case SEARCH:
                        startActivity(new Intent(context, SearchActivity.class));
                        break;
                    case LISTS:
                        startActivity(new Intent(context, ListsActivity.class));
                        break;
                    case FLASHCARDS:
                        startActivity(new Intent(context, DecksActivity.class));
                        break;
                    case CATEGORIES:
                        // Expands to the categories
                        return false;
                    case SETTINGS:
                        startActivity(new Intent(context, SettingsActivity.class));
                        break;
                    case LOGIN:
                        if (user.isAppUser()) {
                            logout(user);
                        } else {
                            startActivity(new Intent(context, LoginActivity.class));
                        }
                        break;
                    default:
                        break;
                }
                // Every other group closes the drawer and consumes the click, so it never expands.
                drawerLayout.closeDrawers();
                return true;
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group position is ignored because only the categories group has children, so
                // childPosition indexes categories directly.
                Intent intent = new Intent(context, CategoryActivity.class);
                // Category is Parcelable, so the object itself travels in the intent.
                intent.putExtra("category", categories.get(childPosition));
                startActivity(intent);
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    private void logout(User user) {
        // The id is read before logout so it is still available for the sync and for the deck
        // removal below.
        int userId = user.getUser_id();
        // The favourites made since the last sync are sent before they are cleared.
        new Sync(context).syncTerms(Helper.getYmdHisFormat(), userId, false);
        user.logout();
        new Term(context).removeFavorites();
        // The decks go by the saved id, because the user object has already been logged out.
        new FlashcardDeck(context).removeAllDecksByUserId(userId, true);
        // Rebuilding swaps the last group's label from "Logout" to "Login".
        loadDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer, closing it when open and opening it otherwise.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
