/*
 * Shows one flashcard deck, loaded from the "deck_id" intent extra, as a swipeable pager with one
 * CardStudyFragment per card, built from the card's front and back. A page change listener keeps
 * the "n/N" counter and the two navigation labels in step with the current page. The click
 * handlers read those labels back to decide whether to move by one card or to wrap from the first
 * card to the last and back. The deck name becomes the action bar title.
 */
package bd.mobile;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.fragments.flashcard.CardStudyFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.ZoomOutPageTransformer;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class FlashcardStudyActivity extends ActionBarActivity {

	// Context and Helpers
	private Context context;
	private Helper helper;
	private Tracker googleTracker;

	// Resources
	private Menu menu;
	
	// Flashcard model
	private FlashcardDeck deck;
	/**
	 * Set only when the deck exists; the counter text, the click handlers and the adapter all read
	 * its size.
	 */
	private ArrayList<Flashcard> cards;
	
	// Flashcard Page Adapter
	private PagerAdapter mStudyPagerAdapter;
	
	// Controls and Views
	private TextView counter;
	/**
	 * The label texts double as navigation state: "LAST" on the first card and "FIRST" on the
	 * final card turn the buttons into wrap-around jumps, so the strings set in the page listener
	 * and those compared in the click handlers must match.
	 */
	private TextView prevFlashcard;
	private TextView nextFlashcard;
	
	// Tracker name
	String trackerBaseName = "FlashcardStudyActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Color the status bar if possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.BD_PrimaryDark));
		}
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flashcard_study);
			
		counter = (TextView) this.findViewById(R.id.counterContent);
		prevFlashcard = (TextView) this.findViewById(R.id.prevFlashcard);
		nextFlashcard = (TextView) this.findViewById(R.id.nextFlashcard);
		
		// Translate animation
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		// Get context and helper
		context = this;
		helper = (Helper) getApplication();
		helper.setContext(context);
		
		// Retrieve deck id from the intent and load it
		Integer deckId = getIntent().getIntExtra("deck_id", 0);
		deck = new FlashcardDeck(context);
		deck.loadById(deckId);
		
		// ActionBar settings
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));
		}
		
		// With no deck, the pager has no adapter and the title is left unset.
		if(deck.exists()) {
			// Get the flashcards within deck
			this.cards = deck.getCards();
			
			this.initializeStudyPager();
			getSupportActionBar().setTitle(deck.getName().trim());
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
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
	
	private void initializeStudyPager() {
		final ViewPager flashcardsStudyPager = (ViewPager) this.findViewById(R.id.flashcardsStudyPager);
		
		// The pager opens on the first card, so the counter starts at 1 and the back button offers
		// the jump to the last card.
		counter.setText("1/"+ cards.size());
		prevFlashcard.setText("LAST");
		
		this.mStudyPagerAdapter = new CardStudyPagerAdapter(getSupportFragmentManager());
		// Passing true draws pages in reverse order while the transformer animates them during
		// swipes.
		flashcardsStudyPager.setPageTransformer(true, new ZoomOutPageTransformer());
		flashcardsStudyPager.setAdapter(this.mStudyPagerAdapter);
		
		flashcardsStudyPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageSelected(int position) {
				counter.setText((position+1) + "/"+ cards.size());
				
				// A single-card deck matches this first branch, so it shows LAST and NEXT rather
				// than FIRST.
				if((position+1) == 1) {
					prevFlashcard.setText("LAST");
					nextFlashcard.setText("NEXT");
				} else if((position+1) == cards.size()) {
					prevFlashcard.setText("PREV");
					nextFlashcard.setText("FIRST");
				} else {
					prevFlashcard.setText("PREV");
					nextFlashcard.setText("NEXT");
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		
		// Listeners
		prevFlashcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From the first card, "LAST" selects cards.size(), one past the final index, and
				// relies on ViewPager to clamp it to the last page; otherwise it steps back one
				// card.
				int position = prevFlashcard.getText().equals("LAST") ? cards.size() : flashcardsStudyPager.getCurrentItem() - 1;
				slideToPrev(position);
			}
		});
		nextFlashcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the final card, "FIRST" wraps to index 0; otherwise it steps forward one
				// card.
				int position = nextFlashcard.getText().equals("FIRST") ? 0 : flashcardsStudyPager.getCurrentItem() + 1;
				slideToNext(position);
			}
		});
	}
	
	public void slideToPrev(int newPosition) {
		ViewPager flashcardsStudyPager = (ViewPager) findViewById(R.id.flashcardsStudyPager);
				
		// Negative targets are ignored, so stepping back from index 0 does nothing here.
		if (flashcardsStudyPager == null || newPosition < 0) {
			return;
		}
		flashcardsStudyPager.setCurrentItem(newPosition);
	}
	
	public void slideToNext(int newPosition) {
		ViewPager flashcardsStudyPager = (ViewPager) findViewById(R.id.flashcardsStudyPager);
				
		// Only targets beyond cards.size() are dropped; cards.size() itself passes through to the
		// pager's own range handling.
		if (flashcardsStudyPager == null || newPosition > cards.size()) {
			return;
		}
				
		flashcardsStudyPager.setCurrentItem(newPosition);
	}
	
	private class CardStudyPagerAdapter extends FragmentStatePagerAdapter {
	    public CardStudyPagerAdapter(FragmentManager fm) {
	        super(fm);	        
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Each page is built on demand from the card at that index; the state adapter may
	    	// destroy off-screen fragments and build them again through this method.
	    	String front = cards.get(position).getFront();
			String back = cards.get(position).getBack();
			return CardStudyFragment.newInstance(front, back);
	    }

	    @Override
	    public int getCount() {
	        return cards.size();
	    }
	}
}
