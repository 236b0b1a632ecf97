package bd.mobile.fragments.lists;

import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;

import bd.mobile.LoginActivity;
import bd.mobile.R;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Term;
import bd.mobile.db.User;
import bd.mobile.helpers.Helper;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Lists the user's favorited terms. When there are none, a notice card with LOGIN and EXPLORE
 * buttons replaces the list.
 */
public class FavoritesFragment extends Fragment {
    private Context context;
    private String font = Helper.getDefaultTypefaceString();
    private User user = null;

    //your root fragment's layout, you need it to use findViewById() feature
    private View view = null;

    /**
     * True while the notice shows and the list is hidden. It is cleared when favorites are listed
     * again.
     */
    private boolean noticed = false;

    // Google Tracker
    private Tracker googleTracker;
    String trackerBaseName = "FavoritesFragment";

    private Helper helper;

    /**
     * Constructor for the favorites fragment
     */
    public FavoritesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noticed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get current context of the activity.
        context = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lists_favorites, container, false);
        this.view = view;

        user = new User(context);

        //Initialize the Helper class
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);

        // Start Google Tracker
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so favorites added elsewhere show up on return.
        user.loadAppUser();

        Term term = new Term(context);
        ArrayList<Term> favoredTerms = term.getFavoritedTerms();

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.favorite);
        ListView favoredTermsList = (ListView) view.findViewById(R.id.favoritedTerms);


        if (favoredTerms.size() > 0) { // Show the list of favoritedTerms
            loadFavorites(favoredTerms, favoredTermsList);
        } else {
            loadNotification(layout, favoredTermsList);
        }
    }

    /**
     * Show the given favorite terms in the list
     * @param favoredTerms {ArrayList<Term>}
     * @param favoredTermsList {ListView}
     * @see ArrayList<Term>
     * @see ListView
     */
    private void loadFavorites(ArrayList<Term> favoredTerms, ListView favoredTermsList) {
        // If previously noticed
        if (noticed) {
            // Show the list again and hide the notice
            favoredTermsList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.cardViewContainer).setVisibility(View.GONE);

            noticed = false;
        }

        // A new adapter with the fresh list is set on every resume.
        favoredTermsList.setAdapter(new ListAdapter(this.helper, context, R.layout.list_item_terms, favoredTerms, false, false, getActivity()));
    }

    /**
     * Load notification if no terms have been favorites
     * @param layout {LinearLayout}
     * @param favoredTermsList {ListView}
     * @see LinearLayout
     * @see ListView
     */
    private void loadNotification(LinearLayout layout, ListView favoredTermsList) {
        // Create a notice telling the user there are no favorite terms yet.
        String title        = "It looks like you dont' have any favorite terms yet.";

        String des1         = "Tap \"EXPLORE\" to browse popular terms and start adding them to your list.";
        String des2         = "OR \"LOGIN\" to sync with www.glossary.example";

        String btn1         = "LOGIN";
        String btn2         = "EXPLORE";

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // The card is built on every call but added to the layout only when the layout has no card
        // yet.
        FrameLayout card = (FrameLayout) layoutInflater.inflate(R.layout.fragment_card_view, null);

        // Load card view
        helper.loadCardView(card, title, des1, des2, btn1, btn2);

        // Ensures the notice is only set up once.
        if (!noticed) {

            // Hide the list
            favoredTermsList.setVisibility(View.GONE);

            // One child means only the list is present. After the card is added the count is 2, so
            // the card is added only once.
            if (layout.getChildCount() == 1) {

                layout.addView(card);

                // Login Button
                Button login = (Button) view.findViewById(R.id.cardButtonLeft);

                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(FavoritesFragment.this.context, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                });

                // Explore Button
                Button explore = (Button) view.findViewById(R.id.cardButtonRight);

                explore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get the view pager and switch to the tab at index 2.
                        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.listTabsPager);
                        pager.setCurrentItem(2);
                    }
                });
            } else {
                view.findViewById(R.id.cardViewContainer).setVisibility(View.VISIBLE);
            }

            noticed = true;
        }

        // Remove login button if user logged in
        Button login = (Button) view.findViewById(R.id.cardButtonLeft);

        if (user.exists() && login != null) {
            RelativeLayout cardActions = (RelativeLayout)login.getParent();
            cardActions.removeView(login);
        }
    }
}
