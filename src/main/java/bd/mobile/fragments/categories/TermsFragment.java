/*
 * Shows the terms of one category as a list. The category id comes from the arguments in onCreate,
 * and the Category is loaded when the view is built. loadTermsInCategory fills the list on
 * onResume and also whenever the page becomes visible to the user while its view exists.
 */
package bd.mobile.fragments.categories;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bd.mobile.R;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Category;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class TermsFragment extends Fragment {
    private Context context;
    private int categoryId;
    private Helper helper;
    private String TAG = "BD App - Category FRAGMENT - TERM";
    private View view = null;
    private Category category;
    
    private Tracker googleTracker;
    String trackerBaseName = "TermsFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) { // Let's check if arguments were passed to us
    		// Without arguments, categoryId stays 0 and is passed to loadById unchanged.
    		categoryId = getArguments().getInt("category_id");
		}
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	context = this.getActivity();
    	    	   
        view = inflater.inflate(R.layout.fragment_category_terms, container, false);
        
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);
        
        category = new Category(context);
        category.loadById(categoryId);
        
        googleTracker = helper.getTracker();
    	helper.trackPage(googleTracker, trackerBaseName);
    	
        return view;
    }
    
    
    
    @Override
    public void onResume() {
        super.onResume();
        this.loadTermsInCategory(category);
    }
    
    
    
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	
    	// The visibility hint can arrive before onCreateView; view and category are then still
    	// null, so the load waits for onResume.
    	if(isVisibleToUser && view != null){
    		this.loadTermsInCategory(category);
    	}
    }
    
    
    private void loadTermsInCategory(Category category) {
    	if (category.exists()) {
    		// Loading terms of a category
    		Term term = new Term(context);
    		// Terms are queried again on every call, capped by the maxTerms resource, and each
    		// non-empty result installs a new adapter.
    		ArrayList<Term> categoryTerms = term.getTermsByCategory(category, context.getResources().getInteger(R.integer.maxTerms));
    		
    		// An empty result leaves the list's current adapter in place.
    		if (categoryTerms.size() > 0) {
    			ListView cTermsView = (ListView) view.findViewById(R.id.categoryTerms);
    			cTermsView.setAdapter(new ListAdapter(helper, context, R.layout.list_item_terms, categoryTerms, false, false, this.getActivity()));
    		}
    	}
    }
    
    
}
