/*
 * Shows the user's recent terms in a list, or a card with an explore button when there are none.
 * onCreateView inflates the layout and records a page view. onResume reloads the terms from the
 * database each time the fragment resumes and chooses between the list and the card. The noticed
 * flag records which of the two is showing, so switching states toggles visibility instead of
 * stacking extra cards.
 */
package bd.mobile.fragments.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import bd.mobile.R;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class RecentTermsFragment extends Fragment {

    private Context context;

    private Helper helper;

    private Tracker googleTracker;

    private String font = Helper.getDefaultTypefaceString();

    private View view = null;

    /**
     * True while the empty-state card is shown and the list is hidden; loadNotification sets it
     * and loadRecentTerms clears it.
     */
    private boolean noticed = false;

    // Google Analytics
    String trackerBaseName = "RecentTermsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Reference the main view for use
        this.view = inflater.inflate(R.layout.fragment_lists_recent_terms, container, false);

        helper = (Helper)getActivity().getApplication();
        helper.setContext(context);
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        return this.view;
    }

    /**
     * Terms are read here rather than in onCreateView, so the list is rebuilt from the database
     * every time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Retrieve the recent terms
        Term term = new Term(context);
        ArrayList<Term> recentTerms = term.getRecentTerms();

        // Get the UI view
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.recent);
        ListView recentTermsList = (ListView) view.findViewById(R.id.recentTerms);

        if (recentTerms.size() > 0) {
            loadRecentTerms(recentTerms, layout, recentTermsList);
        }else{
            loadNotification(layout, recentTermsList);
        }
    }

    /* Loading Recent Terms */
    private void loadRecentTerms(ArrayList<Term> recentTerms, LinearLayout layout, ListView recentTermsList){
        // Undo what loadNotification did: show the list again and hide the card that was shown
        // before.
        if(noticed == true) {
            // Set the list as visible again and hide the card
            recentTermsList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.cardViewContainer).setVisibility(View.GONE);
            noticed = false;
        }

        // Set the list adapter
        recentTermsList.setAdapter(
                new ListAdapter(helper, context, R.layout.list_item_terms, recentTerms, false, false, getActivity())
        );

    }

    /* When No Recent Terms Found, Load Notification */
    private void loadNotification(LinearLayout layout, ListView recentTermsList){
        String title = "No recent terms yet!";
        String des1 = "Explore the popular terms right away.";
        String btn2 = "EXPLORE";

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate shared card view
        FrameLayout card = (FrameLayout)vi.inflate(R.layout.fragment_card_view, null);
        helper.loadCardView(card, title, des1, null, null, btn2);

        // When the card is already showing, this freshly inflated card is not used.
        if(noticed == false) {
            // Set the list to Gone
            recentTermsList.setVisibility(View.GONE);

            // One child means only the list is present, so the card has never been added.
            // Otherwise the card added earlier is shown again by its container id rather than
            // added a second time.
            if(layout.getChildCount() == 1) {
                layout.addView(card);
                // The lookup goes through the fragment's view, which finds the button because the
                // card was just attached to it.
                Button explore = (Button)view.findViewById(R.id.cardButtonRight);
                explore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewPager viewPager = (ViewPager)getActivity().findViewById(R.id.listTabsPager);
                        // Switches the host activity's tab pager to the page at index 2.
                        viewPager.setCurrentItem(2);
                    }
                });

            }else{
                view.findViewById(R.id.cardViewContainer).setVisibility(View.VISIBLE);
            }

            noticed = true;
        }
    }

}
