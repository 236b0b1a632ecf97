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
import bd.mobile.adapters.ExampleAdapter;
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
 * Shows the examples of the term held by TermActivity. When none are stored locally it may
 * download them once. A card replaces the list when there are no examples, or a retry card when
 * the request fails or offline mode is on.
 */
public class ExamplesFragment extends Fragment {

    private Context context;

    private Helper helper;

    private Tracker googleTracker;

    private String font = Helper.getDefaultTypefaceString();

    private View view = null;

    /**
     * These flags record which card currently hides the list. Each loader sets its own flag and
     * clears the other, so at most one is true at a time.
     */
    private Boolean noticed = false;
    private Boolean offlineNoticed = false;

    // Google Analytics
    String trackerBaseName = "ExamplesFragment";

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
        this.view = inflater.inflate(R.layout.fragment_term_examples, container, false);

        helper = (Helper)getActivity().getApplication();
        helper.setContext(context);
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        // Load examples from Term
        loadExamplesFromTerm();

        return view;
    }

    /* Load the examples from the current Term */
    private void loadExamplesFromTerm(){
        // The cast requires this fragment to be hosted only by TermActivity.
        TermActivity act = (TermActivity)getActivity();
        Term term = act.getTerm();
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);

        // Reference the example list
        ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

        // With no term, neither the list nor a card is shown.
        if(term != null){
            // Retrieve the examples from the term
            ArrayList<bd.mobile.db.Example> examplesArray = term.getExamples();
            if(examplesArray.size() > 0) {

                // Set the list adapter
                loadExamples(examplesArray);

            }else{
                // If there are no examples and the term should download examples
                if (term.shouldDownloadExamples()) {
                    // Only reached when the term has no stored examples and asks for a download.
                    // The download stores the result, so a later load reads it locally.
                    loadExamplesFromJson(term.getId());
                } else {
                    loadNotification(layout, examplesList);
                }
            }
        }
    }

    /* Once examples have been retrieved successfully, load the list */
    private void loadExamples(ArrayList<bd.mobile.db.Example> examplesArray){
        // Reference the example list
        ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

        // If the notification was previously shown, display the example list with examples
        if (noticed == true || offlineNoticed == true) {
            // Set the list as visible again and hide the card shown last
            examplesList.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);
            layout.getChildAt(layout.getChildCount() - 1).setVisibility(View.GONE);
            noticed = false;
            offlineNoticed = false;
        }

        // Set the list adapter
        examplesList.setAdapter(new ExampleAdapter(context, R.layout.list_item_example, examplesArray));

    }

    /**
     * Requests the examples of termId, stores them on the term and refreshes the list. The request
     * is asynchronous, so the UI changes happen in the callbacks.
     */
    private void loadExamplesFromJson(final Integer termId){
        // Configure the HTTP request
        RequestParams params = new RequestParams();
        params.add("type", "get_examples");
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
                    term.setDtExamples(formatter.format(new Date()));
                    // The date is saved before the body is parsed. It is recorded even when the
                    // response has no examples or is not valid JSON.
                    term.update(false);

                    try {
                        // Retrieve the Examples object
                        JSONObject results = new JSONObject(json);
                        JSONArray examples = results.getJSONArray("examples");

                        // If the term is not stored locally, the downloaded examples are dropped
                        // and the UI is left as it is.
                        if (term.exists()) {
                            // Add any examples
                            if (examples.length() > 0) {
                                // The id arrives as a string and goes through Integer.valueOf. A
                                // non-numeric id throws NumberFormatException, which the
                                // JSONException handler below does not catch.
                                for (int i = 0; i < examples.length(); i++) {
                                    JSONObject example = examples.getJSONObject(i);

                                    // Insert the new example
                                    term.insertExample(
                                            Integer.valueOf(example.getString("id")),
                                            example.getString("example"),
                                            example.getString("source"),
                                            example.getString("source_url")
                                    );
                                }

                                // Refresh the examples list
                                ArrayList<bd.mobile.db.Example> examplesArray = term.getExamples();
                                // The list is re-read from the database, so it shows every stored
                                // example for the term and not only those in this response.
                                loadExamples(examplesArray);

                            } else {
                                // Retrieve the UI component
                                LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);
                                ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

                                loadNotification(layout, examplesList);
                            }
                        }
                    } catch (JSONException e) {
                        // Retrieve the UI component
                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);
                        ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

                        // A body without an "examples" array is treated like an empty result. It
                        // shows the "no examples" card, not the retry card.
                        loadNotification(layout, examplesList);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Retrieve the UI component
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);
                    ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

                    // Any failure, including an error status, shows the retry card with a fixed
                    // message.
                    loadOfflineNotification(layout, examplesList, "Please connect your internet and try again!");
                }
            });
        }else{
            // If offline load an offline notification
            // Retrieve the UI component
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.termExamplesLayout);
            ListView examplesList = (ListView) view.findViewById(R.id.examplesList);

            // In offline mode the message comes from the string resources instead of the fixed
            // network message.
            loadOfflineNotification(layout, examplesList, context.getResources().getString(R.string.offline_mode_error_message));
        }
    }

    /* When No Examples Found, Load Notification */
    private void loadNotification(LinearLayout layout, ListView examplesList){
        String title = "No examples here yet!";

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate shared card view
        FrameLayout card = (FrameLayout)vi.inflate(R.layout.fragment_card_view, null);
        helper.loadCardView(card, title, null, null, null, null);

        // Skipped while the "no examples" card is already showing, so repeated calls add no
        // further cards.
        if(noticed == false) {
            // Set the list to Gone
            examplesList.setVisibility(View.GONE);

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
    private void loadOfflineNotification(LinearLayout layout, ListView examplesList, String title){
        String btn2 = "RETRY";

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate shared card view
        FrameLayout card = (FrameLayout)vi.inflate(R.layout.fragment_card_view, null);
        helper.loadCardView(card, title, null, null, null, btn2);

        // Skipped while the retry card is already showing, so repeated failures do not stack retry
        // cards.
        if(offlineNoticed == false) {
            // Set the list to Gone
            examplesList.setVisibility(View.GONE);

            // Only add the notification if no others being displayed
            if(layout.getChildCount() == 1) {
                layout.addView(card);

                // Set the button to use the correct drawable
                Button cardButton = (Button)view.findViewById(R.id.cardButtonRight);
                // With only one card in the layout, this lookup by id finds the button of the card
                // just added.
                helper.loadBackground(cardButton, context.getResources().getDrawable(R.drawable.button_online));

                // Reattempt load examples - check connectivity
                cardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A retry reruns the whole load from the activity's term, so stored
                        // examples are used without a request. The toast only reports the attempt.
                        loadExamplesFromTerm();
                        Toast.makeText(context, "Trying to reload examples, please wait ...", Toast.LENGTH_LONG).show();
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

                    // Reattempt load examples
                    cardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadExamplesFromTerm();
                            Toast.makeText(context, "Trying to reload examples, please wait ...", Toast.LENGTH_LONG).show();
                        }
                    });

                }else{
                    child.setVisibility(View.VISIBLE);
                }
            }

            // Set noticed to have been shown
            offlineNoticed = true;
            // Clearing noticed lets a later empty result show the "no examples" card again.
            noticed = false;
        }

    }

}
