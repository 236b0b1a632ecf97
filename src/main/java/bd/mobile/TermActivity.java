/*
 * Shows one dictionary term, given by the "term_id" extra, in three swipeable tabs: definition,
 * related terms and examples. loadTermById uses the local Term row when it already has
 * definitions. Otherwise loadTermResult fetches the term from the API, stores its definitions,
 * related terms and examples, and then displays it. loadTerm sets the shared term field, which the
 * menu actions (search, pronunciation, favorite, share) and getTerm read. The favorite icon needs
 * both term and menu, so it is refreshed from loadTerm and from onCreateOptionsMenu, whichever
 * runs second.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.adapters.TabsAdapter;
import bd.mobile.db.Settings;
import bd.mobile.db.Term;
import bd.mobile.fragments.terms.ExamplesFragment;
import bd.mobile.fragments.terms.RelatedTermsFragment;
import bd.mobile.fragments.terms.TermFragment;
import bd.mobile.helpers.Citation;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;
import bd.mobile.ui.FontCache;
import bd.mobile.ui.SlidingTabLayout;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermActivity extends ActionBarActivity {
	private Context context;
	private Helper helper;
	private Menu menu;
	private String titleFont = Helper.getTitleBoldTypefaceString();
	/**
	 * This is the request code for SearchActivity; onActivityResult matches on it to load the term
	 * the user picked.
	 */
	static final int SEARCH_RESULTS = 1;
	private TabsAdapter mTabsAdapter;
	private Term term = null;
	private Tracker googleTracker;
	String trackerBaseName = "TermActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.BD_PrimaryDark));
		}

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		setContentView(R.layout.activity_term);

		// A missing extra yields 0, which loadTermById ignores, so the screen stays empty.
		Integer termId = getIntent().getIntExtra("term_id", 0);

		context = this;
		helper = ((Helper) getApplication());
		helper.setContext(context);

		Settings s = new Settings(context);
		s.load();

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setDisplayShowTitleEnabled(false);
			this.getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.actionbar_primary));
		}

		loadTermById(termId);

		// Get tracker.
		googleTracker = helper.getTracker();
				
		// Set screen name.
		helper.trackPage(googleTracker, trackerBaseName);
		
	}

	/**
	 * Ids of 0 or below do nothing. A term that exists locally but has no definitions goes to the
	 * network path.
	 */
	public void loadTermById(Integer termId) {

		if (termId > 0) {
			Term t = new Term(this.context);
			t.loadById(termId);

			// Both conditions must hold to skip the network. For example, a stored term with zero
			// definitions is still fetched remotely.
			if ((t.exists()) && (t.getDefinitions().size() != 0)) {
				loadTerm(t);
			} else {
				loadTermResult(termId);
			}
		}
	}

	private void openSearchActivity() {
		Intent intent = new Intent(context, SearchActivity.class);
		// The extra tells SearchActivity that it was opened from a term screen.
		intent.putExtra("term_activity_exists", true);
		// The chosen id comes back through onActivityResult under SEARCH_RESULTS.
		startActivityForResult(intent, SEARCH_RESULTS);
	}

	private void toggleFavorite() {
		if (term != null) {
			if (term.isFavorited() == false) {
				// The favorite flag is stored as a formatted timestamp, and unfavoriting sets it
				// to null.
				SimpleDateFormat dateFormatter = Helper.getYmdHisFormat();

				term.setDtFavorited(dateFormatter.format(new Date()));
				term.update(true);
			} else {
				term.setDtFavorited(null);
				term.update(true);
			}

			// Passing true makes the user see a toast confirming the new state.
			updateFavoriteActionIcon(true);
		}
	}

	private void updateFavoriteActionIcon(Boolean showToast) {
		// This method returns quietly until both the term and the inflated menu exist.
		if ((term != null) && (menu != null)) {
			MenuItem item = menu.findItem(R.id.action_favorite);

			if (term.isFavorited()) {
				item.setIcon(getResources().getDrawable(
						R.drawable.ic_fa_star_white));
				if (showToast == true) {
					helper.showMessageToast(
							"\""+term.getValue()+"\" " + getResources().getString(R.string.term_favorited),
							this, Toast.LENGTH_SHORT);
				}
			} else {
				item.setIcon(getResources().getDrawable(
						R.drawable.ic_fa_star_o_white));
				if (showToast == true) {
					helper.showMessageToast(
							"\""+term.getValue()+"\" " + getResources().getString(R.string.term_unfavorited),
							this, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SEARCH_RESULTS:
			if (resultCode == RESULT_OK) {
				// If the result has no id it becomes 0, and loadTermById then leaves the current
				// term shown.
				int newTermId = data.getIntExtra("term_id", 0);

				// make sure term exists before loading
				this.loadTermById(newTermId);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_term, menu);

		// search action
		MenuItem itm = menu.findItem(R.id.action_search);
		itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				openSearchActivity();

				// Returning false lets the click continue to onOptionsItemSelected, which passes
				// it to the superclass.
				return false;
			}
		});

		// volume action
		itm = menu.findItem(R.id.action_volume);
		itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (term != null) {
					helper.hearPronunciation(term.getTermToSpeak());
				}

				return false;
			}
		});

		// favorite action
		itm = menu.findItem(R.id.action_favorite);
		itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				toggleFavorite();

				return false;
			}
		});
		
		// share action
		itm = menu.findItem(R.id.action_share);
		itm.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (term != null) {
					Citation c = new Citation(term);
					helper.share(c.getSimpleShareTerm());
				}
				
				return false;
			}
		});

		// The menu is kept so that a term loaded later, for example from the network, can still
		// update the star icon.
		this.menu = menu;

		// This covers the case where the term finished loading before the menu was inflated.
		updateFavoriteActionIcon(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation simply closes this screen, returning to whatever activity opened it.
			this.finish();

			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This reverses the animation pair set in onCreate, so the screen slides out the way it
		// came in.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

	private void loadTerm(final Term t) {
		// load associations
		t.getDefinitions();
		t.getRelatedTerms();
		t.getExamples();

		// update the visited date
		SimpleDateFormat dateFormatter = Helper.getYmdHisFormat();
		// Every display stamps the visit time; the network path reaches here too, once its data is
		// stored.
		t.setDtVisited(dateFormatter.format(new Date()));
		t.update(false);

		// save the term
		this.term = t;

		// set the value of the term
		TextView tv = (TextView) findViewById(R.id.termName);
		tv.setText(t.getValue());
		tv.setTypeface(FontCache.get(titleFont, context));

		// fill in the tabs
		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.term_tabs);
		ViewPager mViewPager = (ViewPager) findViewById(R.id.term_tabs_pager);

		// A limit of 2 with three tabs keeps all three fragments alive, whichever tab is showing.
		mViewPager.setOffscreenPageLimit(2);

		mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mTabsAdapter);
		mViewPager.setOnPageChangeListener(mTabsAdapter);

		// pos++ gives the tabs positions 0, 1 and 2 in the order they are added.
		int pos = 0;

		mTabsAdapter.addTab("DEFINITION", new TermFragment(), pos++);
		mTabsAdapter.addTab("RELATED", new RelatedTermsFragment(), pos++);
		mTabsAdapter.addTab("EXAMPLES", new ExamplesFragment(), pos++);

		mSlidingTabLayout
				.setCustomTabView(R.layout.slide_tab, R.id.slideTabTextView);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(
				R.color.BD_PrimaryDark));
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setViewPager(mViewPager);

		// This covers the case where the menu was inflated before this term loaded.
		updateFavoriteActionIcon(false);
	}

	/**
	 * Returns null until loadTerm has run, for example while the network request is still pending.
	 */
	public Term getTerm() {
		return this.term;
	}

	/**
	 * Fetches a term whose definitions are not stored locally. Nothing happens in offline mode.
	 * The response must hold term.definitions, term.related_terms and term.examples. A missing key
	 * raises JSONException, which is caught and told to the user.
	 */
	private void loadTermResult(final Integer termId) {
		RequestParams p = new RequestParams();
		p.add("type", "get_term");
		p.add("term_id", String.valueOf(termId));

		// In offline mode no request is sent and no message is shown.
		if (helper.offlineModeEnabled() == false) {
			RestClient.get(Helper.getApiUrl(), p,
					new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							String result;

						
							JSONObject resultObject;

							try {
								// The response body is decoded as UTF-8 before it is parsed as
								// JSON.
								result = new String(response, Charset
										.forName("UTF-8"));
								resultObject = new JSONObject(result);
								JSONArray definitions = resultObject
											.getJSONObject("term")
										.getJSONArray("definitions");
								JSONArray relatedTerms = resultObject
										.getJSONObject("term").
										getJSONArray("related_terms");
								JSONArray examples = resultObject
										.getJSONObject("term")
									.getJSONArray("examples");

								// The term is reloaded from the database here. Only a term that
								// already exists locally gets the fetched data, so an unknown id
								// shows nothing.
								Term t = new Term(context);
								t.loadById(termId);
								
								if (t.exists()) {
									if (definitions.length() > 0) {
										for (int i = 0; i < definitions.length(); i++) {
											JSONObject df = definitions
													.getJSONObject(i);

											t.insertDefinition(df.getInt("id"),
													df.getString("definition"));
										}
									}

									if (relatedTerms.length() > 0) {
										for (int i = 0; i < relatedTerms.length(); i++) {
											JSONObject relatedTermJson = relatedTerms.getJSONObject(i);

											Term relatedTerm = new Term(context);
											// The JSON id arrives as a string, for example "12",
											// which becomes Integer 12.
											relatedTerm.setId(Integer.valueOf(relatedTermJson.getString("id")));
											relatedTerm.setValue(relatedTermJson.getString("name"));
											relatedTerm.setPath(relatedTermJson.getString("path"));
											// The related term is stored as its own row so that
											// its link can be opened later.
											relatedTerm.insert();

											// The link is written in both directions. If t has id
											// 5 and the related term has id 12, then 5 points to
											// 12 and 12 points back to 5.
											t.insertRelatedTerm(relatedTerm.getId());
											relatedTerm.insertRelatedTerm(t.getId());
										}
									}

									if (examples.length() > 0) {
										for (int i = 0; i < examples.length(); i++) {
											JSONObject e = examples
													.getJSONObject(i);

											t.insertExample(
													Integer.valueOf(e
															.getString("id")),
															e.getString("example"), e
															.getString("source"),
													e.getString("source_url"));
										}
									}

									// loadTerm re-reads the associations that were just inserted
									// and builds the tabs.
									loadTerm(t);
								}
							} catch (JSONException e) {
								// A malformed response and a null value both end in the same
								// connection error toast, and the term is not shown.
								Toast.makeText(context, R.string.connection_error_message, Toast.LENGTH_LONG).show();
							} catch (NullPointerException e) {
								Toast.makeText(context, R.string.connection_error_message, Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							// called when the request fails
							Toast.makeText(context,
									"Please connect your internet to access this term!",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onRetry(int retryNo) {

						}

					});
		}
	}
}
