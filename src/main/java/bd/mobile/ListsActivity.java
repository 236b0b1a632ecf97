/*
 * Hosts three tabbed lists (favorites, recent terms and popular terms) in a ViewPager fed by a
 * TabsAdapter, which also receives the pager's page change events. A SlidingTabLayout bound to the
 * same pager draws the tab strip. The action bar offers Up navigation that finishes the activity,
 * and the open and close transitions are set in onCreate and onPause.
 */
package bd.mobile;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import bd.mobile.adapters.TabsAdapter;
import bd.mobile.fragments.lists.FavoritesFragment;
import bd.mobile.fragments.lists.PopularTermsFragment;
import bd.mobile.fragments.lists.RecentTermsFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.SlidingTabLayout;

import com.google.android.gms.analytics.Tracker;

public class ListsActivity extends ActionBarActivity {

	// Context and Helpers
	private Context context;
	private Helper helper;
	private Tracker googleTracker;

	// Adapters
	private TabsAdapter mTabsAdapter;
	
	// Tracker name
	String trackerBaseName = "ListsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Color the status bar if possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.BD_PrimaryDark));
		}
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_lists);
		
		// Translate animation
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		// Get context and helper
		context = this;
		helper = (Helper) getApplication();
		helper.setContext(context);
		
		// Tabs
		this.mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
				
		String favorites = "FAVORITES";
		String recent = "RECENT";
		String popular = "POPULAR";
				
		// Each tab pairs a label with its fragment, and the tabs are passed in order with indices
		// 0, 1 and 2.
		this.mTabsAdapter.addTab(favorites, new FavoritesFragment(), 0);
		this.mTabsAdapter.addTab(recent, new RecentTermsFragment(), 1);
		this.mTabsAdapter.addTab(popular, new PopularTermsFragment(), 2);
		
		final ViewPager viewPager = (ViewPager) findViewById(R.id.listTabsPager);
		
		// An off-screen limit of 2 keeps pages up to two positions from the current one, which
		// covers all three tabs, so no tab page is torn down while another is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(mTabsAdapter);
		// The adapter doubles as the page change listener, so it is told of every tab switch.
		viewPager.setOnPageChangeListener(mTabsAdapter);
		
		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.listTabs);
		// The tab strip is styled before setViewPager binds it to the pager and its adapter.
		slidingTabLayout.setCustomTabView(R.layout.slide_tab, R.id.slideTabTextView);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.BD_PrimaryDark));
		slidingTabLayout.setDistributeEvenly(true);
		
		slidingTabLayout.setViewPager(viewPager);
		
		// ActionBar settings
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));
		}
		
		// Google Analytics
		googleTracker = helper.getTracker();
		helper.trackPage(googleTracker, trackerBaseName);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    boolean returnValue;
	    switch (id) {
	        // Up closes the lists screen and returns false after finishing; all other items get
	        // the default handling.
	        case android.R.id.home:
	        	finish();
	        	returnValue = false;
	        	break;
	        
	        default:
	            returnValue = super.onOptionsItemSelected(item);
	            break;
	    }

	    return returnValue;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sets the animation pair for leaving, matching the open and close pair chosen in
		// onCreate.
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
}
