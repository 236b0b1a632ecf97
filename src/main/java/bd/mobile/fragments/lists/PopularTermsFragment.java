package bd.mobile.fragments.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import bd.mobile.R;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows popular terms fetched from the API. They stay in popularTerms for the fragment's life, so
 * later resumes send no request. On failure, or in offline mode, a RETRY card replaces the list.
 */
public class PopularTermsFragment extends Fragment {
    private Context context;
    private String font = Helper.getDefaultTypefaceString();
    /**
     * Filled only by a successful response, which replaces the terms of an earlier one.
     */
    private ArrayList<Term> popularTerms = new ArrayList<>();

    //your root fragment's layout, you need it to use findViewById() feature
    private View view = null;

    /**
     * True while the RETRY card shows and the list is hidden; it keeps a second card from being
     * set up.
     */
    private Boolean offlineNoticed = false;

    // Google Tracker
    private Tracker googleTracker;
    String trackerBaseName = "PopularTermsFragment";

    private Helper helper;

    /**
     * Constructor for the popular terms fragment
     */
    public PopularTermsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offlineNoticed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get current context of the activity.
        context = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lists_popular_terms, container, false);
        this.view = view;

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

        this.loadPopularTerms(false);
    }

    /**
     * Show the popular terms, fetching them first if none are loaded yet
     */
    private void loadPopularTerms(Boolean triedToFetch) {
        // If there are no popular terms already in the model.
        if ((!triedToFetch) && (popularTerms.size() == 0)) {
            this.loadPopularTermsFromJson();
        } else if (popularTerms.size() > 0) {
            ListView popularTermsList = (ListView) view.findViewById(R.id.popularTerms);

            if (offlineNoticed) {
                // Show the list again and hide the RETRY card
                popularTermsList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.cardViewContainer).setVisibility(View.GONE);

                offlineNoticed = false;
            }

            popularTermsList.setAdapter(new ListAdapter(helper, context, R.layout.list_item_terms, popularTerms, false, false, getActivity()));
        }
    }

    /**
     * Load the popular terms asynchronously from an API.
     */
    private void loadPopularTermsFromJson() {
        // Set the parameters to load the popular terms from the APP's api.
        RequestParams requestParams = new RequestParams();

        requestParams.add("type", "get_popular_terms");

        // If the OFFLINE_MODE option is enabled by the user then let them know it.
        if (!helper.offlineModeEnabled()) {
            // Setup the http request to get the popular terms.
            RestClient.get(helper.getApiUrl(), requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Set raw JSON HTTP response
                    String result = new String(response, Charset.forName("UTF-8"));
                    try {
                        JSONObject json = new JSONObject(result);

                        // Popular terms array from the JSON response
                        JSONArray popularTermsJson = json.getJSONArray("popular_terms");
                        popularTerms.clear();

                        // If there is at least one term.
                        if (popularTermsJson.length() > 0) {
                            for (int i = 0; i < popularTermsJson.length(); i++) {
                                JSONObject popularTerm = popularTermsJson.getJSONObject(i);

                                Term popularTermObject = new Term(context);
                                // The id arrives as a JSON string and is parsed to an int, so "42"
                                // becomes 42.
                                popularTermObject.setId(Integer.valueOf(popularTerm.getString("id")));
                                popularTermObject.setValue(popularTerm.getString("name"));

                                // Add each term to the model.
                                popularTerms.add(popularTermObject);
                            }
                        }

                        // Call load popular terms
                        loadPopularTerms(true);
                    } catch (JSONException ex) {
                        // Failed to retrieve popular terms, so the RETRY card shows as on a failure
                        onFailure(statusCode, headers, response, ex);
                    } catch (NullPointerException ex) {
                        // Failed to retrieve popular terms
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A failed request shows the RETRY card with a connection message and leaves
                    // popularTerms unchanged.
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.popular);
                    ListView popularTermsList = (ListView) view.findViewById(R.id.popularTerms);

                    loadOfflineNotification(layout, popularTermsList, "Please connect your internet and try again!");
                }
            });
        } else {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.popular);
            ListView popularTermsList = (ListView) view.findViewById(R.id.popularTerms);

            loadOfflineNotification(layout, popularTermsList, context.getResources().getString(R.string.offline_mode_error_message));
        }
    }

    /**
     * Load offline notification if no internet is found on popular tab
     * @param layout {LinearLayout}
     * @param popularTermsList {ListView}
     * @see LinearLayout
     * @see ListView
     */
    private void loadOfflineNotification(LinearLayout layout, ListView popularTermsList, String title) {
        // Create a notice with a retry button.
        String btn2         = "RETRY";

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        FrameLayout card = (FrameLayout) layoutInflater.inflate(R.layout.fragment_card_view, null);

        // Load card view
        helper.loadCardView(card, title, null, null, null, btn2);

        // Ensures the offline notice will only ever be shown once.
        if (!offlineNoticed) {
            // Hide the list
            popularTermsList.setVisibility(View.GONE);

            // One child means only the list is present, so the card is added only once.
            if (layout.getChildCount() == 1) {
                layout.addView(card);

                // Retry Button
                Button retry = (Button) view.findViewById(R.id.cardButtonRight);
                helper.loadBackground(retry, context.getResources().getDrawable(R.drawable.button_online));

                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry sends a new request. On success, loadPopularTerms(true) shows the
                        // list again and clears offlineNoticed.
                        loadPopularTermsFromJson();

                        Toast.makeText(context, "Trying to reload popular terms, please wait ...", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                view.findViewById(R.id.cardViewContainer).setVisibility(View.VISIBLE);
            }

            // Stays true until terms are shown, so repeated failures set up no further cards.
            offlineNoticed = true;
        }
    }
}
