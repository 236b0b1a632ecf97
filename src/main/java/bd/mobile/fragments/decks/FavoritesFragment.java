package bd.mobile.fragments.decks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import bd.mobile.R;
import bd.mobile.adapters.RecyclerAdapter;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.helpers.Helper;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * Shows the user's favorited decks, or a notification card when there are none.
 */
public class FavoritesFragment extends Fragment {
    private Context context;
    private Helper helper;
    private View view = null;
    private User user = null;
    private LinearLayout layout;
    FlashcardDeck flashcardDeck;
    List<FlashcardDeck> flashcardDecks;
    private RecyclerView favFlashcards;
    private RecyclerView.LayoutManager mLayoutManager;
    private Boolean noticed = false;
    
    private Tracker googleTracker;
    String trackerBaseName = "FavoritesFragment";
    
    private String TAG = "BD App - FAVFRAGMENT";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context, helper and flashcardDeck are set here, ahead of the view, because
        // setUserVisibleHint depends on them.
        context = this.getActivity();
        
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        // Loading the logged in user
        this.user = helper.getAppUser();
		
		flashcardDeck = new FlashcardDeck(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.fragment_decks_favorites, container, false);
    	
    	googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
        
        layout = (LinearLayout) view.findViewById(R.id.favoriteDecks);
        favFlashcards = (RecyclerView) view.findViewById(R.id.flashcardsList);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(context);
        favFlashcards.setLayoutManager(mLayoutManager);
        
        // A page shown before its view was built loads its decks now.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        
        return view;
    }
    
    
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	
    	// Favorites are re-read from the DB each time the page becomes visible, so changes made
    	// elsewhere show on return. A hint that comes before the view is built waits for it.
    	if(isVisibleToUser && view != null) {
    		flashcardDecks = flashcardDeck.getFavoredDecks();
    		if (flashcardDecks.size() > 0) {
    			loadDecks(flashcardDecks, favFlashcards);
    		} else {
    			loadNotification(layout, favFlashcards);
    		}
    	}
    }
    
    private void loadDecks(List<FlashcardDeck> flashcardDecks, RecyclerView favFlashcards) {
        // noticed means the card is showing and the list is hidden. Loading decks makes the list
        // visible again, hides the card and clears the flag.
        if (noticed) {
			favFlashcards.setVisibility(View.VISIBLE);
			layout.getChildAt(1).setVisibility(View.GONE);
			noticed = false;
		}
        
        RecyclerAdapter adapter = new RecyclerAdapter(context, helper, flashcardDecks, true, this); 
        favFlashcards.setAdapter(adapter);
    }
    
    private void loadNotification(LinearLayout layout, RecyclerView favFlashcards) {
    	String title = "Favorite your first deck!";
    	String des1 = "Explore the popular flashcards right away.";
    	
    	FrameLayout notificationCard = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_card_view, null);
    	helper.loadCardView(notificationCard, title, des1, null, null, null);
    	
    	if(!noticed) {
    		favFlashcards.setVisibility(View.GONE);
	    	// Add the notification card to the page
	    	if (layout.getChildCount() == 1) {
	    		layout.addView(notificationCard);
	    	} else {
	    		layout.getChildAt(1).setVisibility(View.VISIBLE);
	    	}
	    	
	    	// Set so the next deck load restores the list.
	    	noticed = true;
	    	
    	}
    }
    

}
