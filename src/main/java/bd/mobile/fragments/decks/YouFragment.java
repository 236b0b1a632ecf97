/*
 * Shows the decks owned by the logged-in user, or a login prompt when no user is signed in.
 * onCreate and onCreateView set up the helper, the deck query object, a User and the recycler
 * view, and onResume reloads the user and chooses between the two states. The noticed flag records
 * that the prompt was added and the list hidden. That way the prompt is added only once and the
 * list is shown again when a user appears.
 */
package bd.mobile.fragments.decks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bd.mobile.R;
import bd.mobile.adapters.RecyclerAdapter;
import bd.mobile.db.FlashcardDeck;
import bd.mobile.db.User;
import bd.mobile.fragments.NotificationFragment;
import bd.mobile.helpers.Helper;

import java.util.ArrayList;

public class YouFragment extends Fragment {
    private Context context;
    private Helper helper;
    private View view = null;
    private User user = null;
    private LinearLayout layout;
    FlashcardDeck flashcardDeck;
    ArrayList<FlashcardDeck> flashcardDecks;
    private RecyclerView mFlashcards;
    private RecyclerView.LayoutManager mLayoutManager;
    private boolean noticed = false;
    private String TAG = "BD App - YOUFRAGMENT";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this.getActivity();
        
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        flashcardDeck = new FlashcardDeck(context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        view = inflater.inflate(R.layout.fragment_decks_you, container, false);
        
        // The User is created with each view but filled only by loadAppUser in onResume, so the
        // login state is read fresh on every resume.
        user = new User(context);
        
        layout = (LinearLayout) view.findViewById(R.id.myDecks);
        mFlashcards = (RecyclerView) view.findViewById(R.id.flashcardsList);
        
        mLayoutManager = new LinearLayoutManager(context);
        mFlashcards.setLayoutManager(mLayoutManager);
        
        return view;
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	user.loadAppUser();
        
        if (user.isAppUser()) {
        	// Going from logged out to logged in makes the list visible again; the prompt fragment
        	// added earlier stays in the container.
        	if (noticed) {
    			mFlashcards.setVisibility(View.VISIBLE);
    			noticed = false;
    		}
        	
        	flashcardDecks = flashcardDeck.getDecksByUserId(user.getUser_id());
			// A user with no decks gets no adapter, so the list keeps whatever it showed before.
			if (flashcardDecks.size() > 0) {
				loadDecks(flashcardDecks, mFlashcards);
			}
    	} else if (!noticed){
    		// The flag keeps each later resume while logged out from adding another prompt
    		// fragment.
    		mFlashcards.setVisibility(View.GONE);
    		
    		// Login notification
    		String title = "It looks like you dont' have any flashcards yet.";
        	String des2 = "\"LOGIN\" to sync your cards from www.flashdecks.example";
        	String btnR = "LOGIN";
        	
        	Fragment notificationFragment = NotificationFragment.newInstance(title, "", des2, "", btnR);
    		// The prompt is added as a child view of myDecks, beside the hidden list, through the
    		// fragment manager that holds this fragment.
    		final FragmentTransaction ft = getFragmentManager().beginTransaction();
    		ft.add(R.id.myDecks, notificationFragment);
    		ft.commit();
    		
    		noticed = true;
    	}
    }

    private void loadDecks(ArrayList<FlashcardDeck> flashcardDecks, RecyclerView mFlashcards) {
    	if (flashcardDecks.size() > 0) {
    		RecyclerAdapter adapter = new RecyclerAdapter(context, helper, flashcardDecks, false, this);
    		mFlashcards.setAdapter(adapter);
        }
    
    }

    
}
