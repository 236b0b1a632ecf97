/*
 * Runs a multiple-choice quiz over one flashcard deck, loaded from the "deck_id" intent extra,
 * with one pager page per card. CardQuizPagerAdapter builds each page's arguments: it picks which
 * side of the card is the question and gathers the wrong options. quizOptionSelected keeps the
 * running score and advances the pager after a short delay. After the last card it swaps the pager
 * for a result panel that shows the percentage. The score counters live in this activity and are
 * shared by the choice handler, the retry button (which rebuilds the adapter and zeroes them) and
 * the result display.
 */
package bd.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.mobile.db.Flashcard;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.fragments.flashcard.CardQuizFragment;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class FlashcardQuizActivity extends ActionBarActivity {

	// Context and Helpers
	private Context context;
	private Helper helper;
	private Tracker googleTracker;

	// Resources
	private Menu menu;
	
	// Fonts
	private Typeface defaultTypeface;
	private Typeface titleFont;
	
	// Flashcard model
	private FlashcardDeck deck;
	/**
	 * Filled only when the deck exists; the adapter and quizOptionSelected index into it, so it
	 * must be set before the pager is created.
	 */
	private ArrayList<Flashcard> cards;
	
	// Flashcard Page Adapter
	private PagerAdapter mQuizPagerAdapter;
	
	// Score Trackers
	private int quizCorrectChoices = 0;
	/**
	 * Each counter grows by one per call to quizOptionSelected and both are zeroed whenever the
	 * pager is rebuilt; their sum is the denominator of the final percentage.
	 */
	private int quizWrongChoices = 0;
	
	// Constants
	private final int QUIZ_SLIDE_DELAY = 200; // Time delay before sliding to next quiz
	
	// Tracker name
	String trackerBaseName = "FlashcardQuizActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before any content is added, so these calls come
		// before setContentView; the activity runs full screen with no title.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flashcard_quiz);
		
		// Translate animation
		overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
		
		// Get context and helper
		context = this;
		helper = (Helper) getApplication();
		helper.setContext(context);
		
		defaultTypeface = FontCache.get(Helper.getDefaultTypefaceString(), context);
		titleFont = FontCache.get(Helper.getTitleBoldTypefaceString(), context);
		
		// Retrieve deck id from the intent and load it
		Integer deckId = getIntent().getIntExtra("deck_id", 0);
		// A missing extra falls back to id 0; when no deck loads, exists() is false and neither
		// the pager nor the retry and exit listeners are set up.
		deck = new FlashcardDeck(context);
		deck.loadById(deckId);
		
		if(deck.exists()) {
			// Get the flashcards within deck
			this.cards = deck.getCards();
			
			this.initializeQuizPager();
			this.setupListeners();
		}
		
		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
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
	        // The Up button ends the quiz and returns false after finishing; every other item goes
	        // to the default handling.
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
		// Sets the animation pair used as this activity leaves, matching the pair chosen in
		// onCreate.
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
	
	private void initializeQuizPager() {
		final ViewPager flashcardsQuizPager = (ViewPager) this.findViewById(R.id.flashcardsQuizPager);
		
		// A fresh adapter replaces the pages from any earlier attempt, so a retry rebuilds every
		// card fragment; the counters are zeroed here for the same reason.
		this.mQuizPagerAdapter = new CardQuizPagerAdapter(getSupportFragmentManager());
		flashcardsQuizPager.setAdapter(this.mQuizPagerAdapter);
		
		// Reset quiz choices trackers
		quizCorrectChoices = 0;
		quizWrongChoices = 0;
	}
	
	private void setupListeners() {
		final LinearLayout retryQuiz = (LinearLayout) this.findViewById(R.id.retryQuiz);
		final LinearLayout exitQuiz = (LinearLayout) this.findViewById(R.id.exitQuiz);
		
		// Assumes each button layout holds its label as its second child view; a layout that moves
		// the label breaks this cast.
		final TextView retryQuizTextview = (TextView) retryQuiz.getChildAt(1);
		final TextView exitQuizTextview = (TextView) exitQuiz.getChildAt(1);
		
		retryQuizTextview.setTypeface(defaultTypeface);
		exitQuizTextview.setTypeface(defaultTypeface);
		
		// RetryQuiz onClick
		retryQuiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry resets the pager and the score, then hides the result panel and shows the
				// pager again.
				initializeQuizPager();
				
				ViewPager flashcardsQuizPager = (ViewPager) findViewById(R.id.flashcardsQuizPager);
				LinearLayout flashcardQuizResult = (LinearLayout) findViewById(R.id.flashcardQuizResult);
				
				flashcardQuizResult.setVisibility(View.GONE);
				flashcardsQuizPager.setVisibility(View.VISIBLE);
			}
		});
		
		// Cancel Quiz onClick
		exitQuiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/*
	 * Records the choice, then after a short delay either shows the result or moves to the next quiz question
	 */
	public void quizOptionSelected(final int position, Boolean correctChoice) {
		final ViewPager flashcardsQuizPager = (ViewPager) this.findViewById(R.id.flashcardsQuizPager);
		
		// Record scores
		if(correctChoice) {
			++quizCorrectChoices;
		} else {
			++quizWrongChoices;
		}
		
		// Positions are zero-based, so position+1 equal to the card count means the last card has
		// just been answered.
		if((position+1) == this.cards.size()) {
			// The Handler posts to the calling thread's looper, and the result panel appears only
			// after QUIZ_SLIDE_DELAY milliseconds.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run() {
					final LinearLayout flashcardQuizResult = (LinearLayout) findViewById(R.id.flashcardQuizResult);
					
					flashcardsQuizPager.setVisibility(View.GONE);
					flashcardQuizResult.setVisibility(View.VISIBLE);
					
					// The sum is at least one, because a counter was just incremented. Example: 7
					// correct and 3 wrong give 100 * 0.7 = 70; Math.round yields a long that is
					// stored as the double 70.0, so the label reads "70.0%".
					double quizPercent = Math.round((100.0 * ((double)quizCorrectChoices/((double)(quizWrongChoices+quizCorrectChoices)))));
					
					TextView flashcardQuizPercent = (TextView) findViewById(R.id.flashcardQuizPercent);
					TextView flashcardQuizPercentSubtext = (TextView) findViewById(R.id.flashcardQuizPercentSubtext);
					flashcardQuizPercent.setText(String.valueOf(quizPercent)+"%");
					
					flashcardQuizPercent.setTypeface(titleFont);
					flashcardQuizPercentSubtext.setTypeface(defaultTypeface);
				}
			}, QUIZ_SLIDE_DELAY);
		} else {
			Handler handler = new Handler();
			// When the card is not the last one, the pager moves to the next page after the same
			// delay.
			handler.postDelayed(new Runnable(){
				public void run() {
					flashcardsQuizPager.setCurrentItem(position+1);
				}
			}, QUIZ_SLIDE_DELAY);
		}
	}
	
	private class CardQuizPagerAdapter extends FragmentStatePagerAdapter {
	    public CardQuizPagerAdapter(FragmentManager fm) {
	        super(fm);	        
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	Fragment newCard = new CardQuizFragment();
			Bundle args = new Bundle();
			
			// Handle reversed problems
			Boolean backIsQuestion = false;
			
			// Whichever side has the longer text becomes the question. Example: front "dog" and
			// back "a domestic canine" are swapped, so the back is asked and "dog" is the answer;
			// equal lengths keep the front as the question.
			String question = cards.get(position).getFront();
			String answer = cards.get(position).getBack();
			
			if(answer.length() > question.length()) {
				backIsQuestion = true;
			}
			
			if(backIsQuestion) {
				question = cards.get(position).getBack();
				answer = cards.get(position).getFront();
			}
			
			// Get progress percentage
			double progressPercent = Math.round(((double) position) / ((double) cards.size()) * 100.0);
			
			args.putInt("position", position);
			args.putString("question", question);
			args.putString("answer", answer);
			args.putString("progress",Math.round(progressPercent) + "%");
			
			ArrayList<String> wrongOptions = new ArrayList<String>();
			// The wrong options are taken from the same side as the answer, so on a swapped card
			// they are other cards' fronts.
			ArrayList<Flashcard> flashcards = cards.get(position).getWrongChoicesByDeckId(deck.getId());
			for(Flashcard flashcard : flashcards) {
				if(backIsQuestion)
					wrongOptions.add(flashcard.getFront());
				else
					wrongOptions.add(flashcard.getBack());
			}
			args.putStringArrayList("wrong_options", wrongOptions);
			
			newCard.setArguments(args);
			
			return newCard;
	    }

	    @Override
	    public int getCount() {
	        return cards.size();
	    }
	}
}
