package bd.mobile.fragments.terms;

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
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.R;
import bd.mobile.TermActivity;
import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;
import bd.mobile.helpers.RestClient;

import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the terms related to the term held by TermActivity. When none are stored locally it may
 * download them once. A card replaces the list when there are none, or a retry card when the
 * request fails or offline mode is on.
 */
public class RelatedTermsFragment extends Fragment {

    private Context context;

    private Helper helper;

    private Tracker googleTracker;

    private String font = Helper.getDefaultTypefaceString();

    private View view;

    /**
     * These flags record which card currently hides the list. Each loader sets its own flag and
     * clears the other, so at most one is true at a time.
     */
    private Boolean noticed = false;
    private Boolean offlineNoticed = false;

    // Google Analytics
    String trackerBaseName = "RelatedTermsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting default noticed to false
        noticed = false;
        offlineNoticed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Reference the main view for use
        view = inflater.inflate(R.layout.fragment_term_related_terms, container, false);

        helper = (Helper)getActivity().getApplication();
        helper.setContext(context);
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        // Load related terms from Term
        loadRelatedTermsFromTerm();

        return view;
    }

    /* Load related terms from the current Term */
    private void loadRelatedTermsFromTerm(){
        // The cast requires this fragment to be hosted only by TermActivity.
        TermActivity act = (TermActivity)getActivity();
        final Term term = act.getTerm();

        // With no term, neither the list nor a card is shown.
        if(term != null){
            // Retrieve the related terms from the term
            ArrayList<Term> relatedTermsArray = term.getRelatedTerms();

            // Retrieve the UI component
            LinearLayout relatedLayout = (LinearLayout)view.findViewById(R.id.relatedTermsLayout);
            ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

            // Stored related terms go straight to the adapter and leave noticed and offlineNoticed
            // as they are.
            if(relatedTermsArray.size() > 0) {
                // Set the list adapter
                relatedList.setAdapter(new ListAdapter(helper, context, R.layout.list_item_terms, relatedTermsArray, true, true, getActivity()));

            }else{
                // If there are no related terms and the terms should download related terms
                if (term.shouldDownloadRelatedTerms()) {

                    // Only reached when the term has no stored related terms and asks for a
                    // download. The download stores them, so a later load reads them locally.
                    loadRelatedTermsFromJson(term.getId());
                } else {
                    loadNotification(relatedLayout, relatedList);
                }
            }
        }
    }

    /* Once related terms have been successfully loaded, load the list */
    private void loadRelatedTerms(ArrayList<Term> relatedTermsArray){
        // Reference the related terms list
        ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

        // If the notification was shown display the terms list
        if (noticed == true || offlineNoticed == true) {
            // Set the list as visible again and hide the card shown last
            relatedList.setVisibility(View.VISIBLE);
            LinearLayout relatedLayout = (LinearLayout) view.findViewById(R.id.relatedTermsLayout);
            relatedLayout.getChildAt(relatedLayout.getChildCount() - 1).setVisibility(View.GONE);
            noticed = false;
            offlineNoticed = false;
        }

        // Set the list adapter
        relatedList.setAdapter(new ListAdapter(helper, context, R.layout.list_item_terms, relatedTermsArray, true, true, getActivity()));

    }

    /**
     * Requests the related terms of termId, stores them with links in both directions and
     * refreshes the list. The request is asynchronous, so the UI changes happen in the callbacks.
     */
    private void loadRelatedTermsFromJson(final Integer termId){
        // Configure the HTTP request
        RequestParams params = new RequestParams();
        params.add("type", "get_related_terms");
        params.add("term_id", String.valueOf(termId));

        // In offline mode no request is made, and the retry card is shown at once.
        if(helper.offlineModeEnabled() == false) {
            RestClient.get(Helper.getApiUrl(), params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {


                }

                @Override
                public void onRetry(int retryNo) {
                    // Called when request is retried
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Get the response data
                    String json = new String(responseBody, Charset.forName("UTF-8"));

                    // Load the Term by its id
                    Term term = new Term(context);
                    // The callback reloads the term by id. The captured termId is the only term
                    // state carried into it.
                    term.loadById(termId);

                    // Set and update the downloaded date
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The download time is formatted in UTC as yyyy-MM-dd HH:mm:ss, so the stored
                    // value does not depend on the device time zone.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    term.setDtRelatedTerms(formatter.format(new Date()));
                    // The date is saved before the body is parsed. It is recorded even when the
                    // response has no related terms or is not valid JSON.
                    term.update(false);

                    try {
                        JSONObject results = new JSONObject(json);
                        JSONArray relatedTerms = results.getJSONArray("related_terms");

                        // If the term is not stored locally, the downloaded terms are dropped and
                        // the UI is left as it is.
                        if(term.exists()) {
                            // Add any related terms
                            if (relatedTerms.length() > 0) {
                                for (int i = 0; i < relatedTerms.length(); i++) {
                                    JSONObject relatedTerm = relatedTerms.getJSONObject(i);

                                    Term newRelatedTerm = new Term(context);
                                    // The id arrives as a string and goes through Integer.valueOf.
                                    // A non-numeric id throws NumberFormatException, which the
                                    // JSONException handler below does not catch.
                                    newRelatedTerm.setId(Integer.valueOf(relatedTerm.getString("id")));
                                    newRelatedTerm.setValue(relatedTerm.getString("name"));
                                    newRelatedTerm.setPath(relatedTerm.getString("path"));
                                    // Each related term is stored as a term of its own. Its id set
                                    // above is the one both relationship rows use below.
                                    newRelatedTerm.insert();

                                    // Insert the related term relationships
                                    term.insertRelatedTerm(newRelatedTerm.getId());

                                    // Insert the related term relationship, in reverse so that when the term is viewed, related terms exist both ways
                                    newRelatedTerm.insertRelatedTerm(term.getId());
                                }

                                // Update the related list - re-populates
                                loadRelatedTerms(term.getRelatedTerms());

                            } else {
                                // Retrieve the UI component
                                LinearLayout relatedLayout = (LinearLayout) view.findViewById(R.id.relatedTermsLayout);
                                ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

                                // An empty "related_terms" array shows the "no related terms"
                                // card, not the retry card.
                                loadNotification(relatedLayout, relatedList);
                            }
                        }
                    } catch (JSONException e) {
                        // Retrieve the UI component
                        LinearLayout relatedLayout = (LinearLayout) view.findViewById(R.id.relatedTermsLayout);
                        ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

                        // A body without a "related_terms" array is treated like an empty result.
                        loadNotification(relatedLayout, relatedList);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {                // Retrieve the UI component
                    LinearLayout relatedLayout = (LinearLayout) view.findViewById(R.id.relatedTermsLayout);
                    ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

                    // Any failure, including an error status, shows the retry card with a fixed
                    // message.
                    loadOfflineNotification(relatedLayout, relatedList, "Please connect your internet and try again!");
                }
            });
        }else{
            // If offline load an offline notification
            // Retrieve the UI component
            LinearLayout relatedLayout = (LinearLayout) view.findViewById(R.id.relatedTermsLayout);
            ListView relatedList = (ListView) view.findViewById(R.id.relatedTerms);

            // In offline mode the message comes from the string resources instead of the fixed
            // network message.
            loadOfflineNotification(relatedLayout, relatedList, context.getResources().getString(R.string.offline_mode_error_message));
        }
    }

    /* When No Related Terms Found, Load Notification */
    private void loadNotification(LinearLayout layout, ListView relatedList){
        String title = "No related terms here yet!";

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate shared card view
        FrameLayout card = (FrameLayout)vi.inflate(R.layout.fragment_card_view, null);
        helper.loadCardView(card, title, null, null, null, null);

        // Skipped while the "no related terms" card is already showing, so repeated calls add no
        // further cards.
        if(noticed == false) {
            // Set the list to Gone
            relatedList.setVisibility(View.GONE);

            // Only add the notification if no others being displayed
            if(layout.getChildCount() == 1) {
                layout.addView(card);

            // Only add the notification if others being displayed are not the same message
            }else{
                // Check if an error card is already present
                FrameLayout child = (FrameLayout)layout.getChildAt(layout.getChildCount() - 1);
                if(!((TextView) child.findViewById(R.id.cardTitle)).getText().toString().equals(title)){
                    child.setVisibility(View.GONE);
                    layout.addView(card);
                }else{
                    child.setVisibility(View.VISIBLE);
                }
            }

            // Set noticed to have been shown
            noticed = true;
            // Clearing offlineNoticed lets a later failure show the retry card again.
            offlineNoticed = false;
        }
    }

    /* When offline or the request fails, load a retry notification */
    private void loadOfflineNotification(LinearLayout layout, ListView relatedList, String title){
        String btn2 = "RETRY";

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate shared card view
        FrameLayout card = (FrameLayout)vi.inflate(R.layout.fragment_card_view, null);
        helper.loadCardView(card, title, null, null, null, btn2);

        // Skipped while the retry card is already showing, so repeated failures do not stack retry
        // cards.
        if(offlineNoticed == false) {
            // Set the list to Gone
            relatedList.setVisibility(View.GONE);

            // Only add the notification if no others being displayed
            if(layout.getChildCount() == 1) {
                layout.addView(card);

                // Set the button to use the correct drawable
                Button cardButton = (Button)view.findViewById(R.id.cardButtonRight);
                // With only one card in the layout, this lookup by id finds the button of the card
                // just added.
                helper.loadBackground(cardButton, context.getResources().getDrawable(R.drawable.button_online));

                // Reattempt load terms - check connectivity
                cardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A retry reruns the whole load from the activity's term, so stored
                        // related terms are used without a request. The toast only reports the
                        // attempt.
                        loadRelatedTermsFromTerm();
                        Toast.makeText(context, "Trying to reload related terms, please wait ...", Toast.LENGTH_LONG).show();
                    }
                });

            // Only add the notification if others being displayed are not the same message
            }else{
                // Check if an error card is already present
                FrameLayout child = (FrameLayout)layout.getChildAt(layout.getChildCount() - 1);
                if(!((TextView) child.findViewById(R.id.cardTitle)).getText().toString().equals(title)){
                    child.setVisibility(View.GONE);
                    layout.addView(card);

                    // Display the offline notification
                    // Set the button to use the correct drawable
                    Button cardButton = (Button)card.findViewById(R.id.cardButtonRight);
                    helper.loadBackground(cardButton, context.getResources().getDrawable(R.drawable.button_online));

                    // Reattempt load terms
                    cardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadRelatedTermsFromTerm();
                            Toast.makeText(context, "Trying to reload related terms, please wait ...", Toast.LENGTH_LONG).show();
                        }
                    });

                }else{
                    child.setVisibility(View.VISIBLE);
                }
            }

            // Set noticed to have been shown
            offlineNoticed = true;
            // Clearing noticed lets a later empty result show the "no related terms" card again.
            noticed = false;
        }

    }

}
