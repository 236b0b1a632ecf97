/*
 * Shows the trending flashcard decks in a pull-to-refresh list. onCreate queries up to 10 trending
 * decks into the flashcardDecks field, and onCreateView sets up the refresh layout and the
 * recycler view. onResume hands the field to loadDecks, which installs an adapter over that same
 * list. A pull to refresh queries again and refills the list in place, then notifies the adapter
 * if one exists.
 */
package bd.mobile.fragments.decks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bd.mobile.R;
import bd.mobile.adapters.RecyclerAdapter;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.helpers.Helper;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class TopFragment extends Fragment {
    private Context context;
    private Helper helper;
    private SwipeRefreshLayout layout;
    private View view = null;
    private String TAG = "BD App - Flashcards";
    
    private RecyclerView pFlashcards;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    
    private Tracker googleTracker;
    String trackerBaseName = "TopFragment";


    FlashcardDeck flashcardDeck;
    List<FlashcardDeck> flashcardDecks;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getActivity();
        
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        flashcardDeck = new FlashcardDeck(context);
        // Loaded once per fragment instance; a rebuilt view reuses this list, and only a refresh
        // updates it.
        flashcardDecks = flashcardDeck.getTrendingDecks(10);
    }
    
   

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
    	view = inflater.inflate(R.layout.fragment_decks_top, container, false);
        
    	googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
        
        layout = (SwipeRefreshLayout) view.findViewById(R.id.popularDecks);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// This method performs the actual data-refresh operation. The method calls setRefreshing(false) when it's finished.
            	List<FlashcardDeck> revisedDecks = flashcardDeck.getTrendingDecks(10);
            	
            	// The contents are replaced in place because the adapter holds this same list.
            	flashcardDecks.clear();
            	flashcardDecks.addAll(revisedDecks);
            	
            	// The adapter only exists once decks were loaded
            	if (mAdapter != null) {
            		// Example: if onCreate found 0 decks, no adapter was made; a refresh that
            		// finds 4 fills the list but notifies nothing, and the 4 appear at the next
            		// onResume, when loadDecks sees a non-empty list.
            		mAdapter.notifyDataSetChanged();
            	}
            	
            	// The query returns its list directly, so the spinner can be stopped as soon as
            	// the list is refilled.
            	layout.setRefreshing(false);
            }
        });
        
        // Configure the refreshing colors
        layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        
        
        pFlashcards = (RecyclerView) view.findViewById(R.id.flashcardsList);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(context);
        pFlashcards.setLayoutManager(mLayoutManager);
        
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	loadDecks(flashcardDecks);
    }
    

    /**
     * An empty list installs no adapter and leaves mAdapter as it was.
     */
    private void loadDecks(List<FlashcardDeck> flashcardDecks) {
    	// Set the adapter
    	if (flashcardDecks.size() > 0) {
    		// Each resume builds a new adapter over the shared list, and the refresh listener
    		// notifies whichever adapter was made last.
    		mAdapter = new RecyclerAdapter(context, helper, flashcardDecks, true, this);
    		pFlashcards.setAdapter(mAdapter);
    	}
    }
    

}
