package bd.mobile.fragments.flashcard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.mobile.FlashcardQuizActivity;
import bd.mobile.R;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows one quiz question with its options in shuffled order and a countdown of TIME_LEFT seconds.
 * A tap or a time-out is reported to the hosting FlashcardQuizActivity through quizOptionSelected.
 */
public class CardQuizFragment extends Fragment {
    private Context context;
    //your root fragment's layout, you need it to use findViewById() feature
    private View view = null;
    private int position = 0;
    private ArrayList<TextView> optionTextViews;
    private Typeface typeface;
    private Helper helper;

    // Google Tracker
    private Tracker googleTracker;
    String trackerBaseName = "CardQuizFragment";

    // timer variables
    int TIME_LEFT = 15;
    /**
     * Kept so that selectedChoice can stop the countdown once an answer or a time-out is reported,
     * and so that a new countdown stops the one before it.
     */
    private Thread thread = null;

    /**
     * Set by the first tap or the time-out, after which taps on any option are ignored.
     */
    private Boolean selected = false;

    /**
     * Constructor for the quiz fragment
     */
    public CardQuizFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        optionTextViews = new ArrayList<>();
    }

    /**
     * Render the given answer choices in the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get current context of the activity.
        context = getActivity();

        // Inflate the controls for the fragment.
        View view = inflater.inflate(R.layout.fragment_flashcard_quiz, container, false);
        this.view = view;

        //Initialize the Helper class
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);

        // Start Google Tracker
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        // Mixup all the options to randomize them
        final String answer = getArguments().getString("answer");
        final String question = getArguments().getString("question");
        ArrayList<String> wrongOptions = getArguments().getStringArrayList("wrong_options");
        // Passed on to quizOptionSelected to identify the question. The question at position 0
        // also starts its timer when its view is created.
        position = getArguments().getInt("position");
        String progress = getArguments().getString("progress");

        typeface = FontCache.get(Helper.getDefaultTypefaceString(), context);

        // The answer joins the wrong options before the shuffle, so its slot is random. Three
        // wrong options plus the answer fill the four option views.
        ArrayList<String> options = new ArrayList<>(wrongOptions);
        options.add(answer);
        Collections.shuffle(options);

        // Grab references to all the relevant quiz answer choice text views.
        TextView quizQuestion = (TextView) view.findViewById(R.id.quizQuestion);
        optionTextViews.add((TextView) view.findViewById(R.id.quizOptionOne));
        optionTextViews.add((TextView) view.findViewById(R.id.quizOptionTwo));
        optionTextViews.add((TextView) view.findViewById(R.id.quizOptionThree));
        optionTextViews.add((TextView) view.findViewById(R.id.quizOptionFour));

        TextView progressHint = (TextView) view.findViewById(R.id.progressHint);
        TextView timeLeftHint = (TextView) view.findViewById(R.id.timeLeftHint);
        TextView quizQuestionHint = (TextView) view.findViewById(R.id.quizQuestionHint);
        TextView quizAnswerHint = (TextView) view.findViewById(R.id.quizAnswerHint);

        progressHint.setTypeface(typeface);
        timeLeftHint.setTypeface(typeface);
        quizQuestionHint.setTypeface(typeface);
        quizAnswerHint.setTypeface(typeface);

        // Set Progress and Update time label
        TextView progressText = (TextView) view.findViewById(R.id.progress);
        progressText.setText(progress);
        progressText.setTypeface(typeface);

        TextView quizTime = (TextView) view.findViewById(R.id.quizTime);
        quizTime.setText(String.valueOf(TIME_LEFT));
        quizTime.setTypeface(typeface);

        // The other questions start their timer from setUserVisibleHint, once their view exists
        // and they are shown.
        if (position == 0) {
            // Initialize the timer for the fragment.
            initializeCountdownThread();
        }

        // Set text in the correct text view controls(Question and 4 Options)
        quizQuestion.setText('"' + question + '"');
        quizQuestion.setTypeface(typeface);

        int i=0;

        // Options fill the views in list order. A missing index throws, and that view shows
        // "EMPTY". For example, with two wrong options the fourth view shows "EMPTY". Options past
        // the fourth are never shown.
        for(TextView textView : optionTextViews) {
            try {
                textView.setText(options.get(i));
            } catch (Exception ex) {
                textView.setText("EMPTY");
            }
            textView.setTypeface(typeface);
            i++;
        }

        //Add click listener to each options
        for(final TextView textView : optionTextViews) {
            textView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if (!selected) {
                        selected = true;
                        textView.setTextColor(context.getResources().getColor(R.color.White));

                        if (textView.getText().toString().equals(answer)) {
                            textView.setTextColor(context.getResources().getColor(R.color.Green));
                            selectedChoice(position, true); // If correct choice
                        } else {
                            textView.setTextColor(context.getResources().getColor(R.color.BD_Secondary));
                            selectedChoice(position, false); // If wrong choice
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * If this fragment is being shown.
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // A hint that arrives before onCreateView finds view null and starts no timer. Each later
        // visible hint on an unanswered question starts a countdown thread, which goes on from the
        // time left.
        super.setUserVisibleHint(isVisibleToUser);

        // Start the timer thread once the view exists and is shown
        if (this.view != null) {
            if (isVisibleToUser && !selected) {
                initializeCountdownThread();
            }
        }
    }

    /**
     * Actually start the timer and check if the question is timed out without being answered.
     */
    private void initializeCountdownThread() {
        // The thread only sleeps and posts work; TIME_LEFT and the label change on the UI thread.
        // Each tick lowers TIME_LEFT by one and shows it padded to two digits, so 9 becomes "09".
        final TextView quizTime = (TextView) view.findViewById(R.id.quizTime);
        if (thread != null) {
            thread.interrupt();
        }

        // Update the countdown text view every second
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted() && getActivity() != null) {
                        // An interrupt during this sleep throws InterruptedException, which ends
                        // run.
                        Thread.sleep(1000);

                        // Make sure that we actually have a valid activity before using it.
                        if (getActivity() != null) {
                            // While getActivity() is null the tick is skipped and TIME_LEFT stays
                            // unchanged, and the loop ends, as the fragment has left its activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Update the time left in the UI.
                                    TIME_LEFT--;
                                    quizTime.setText(String.format("%02d", TIME_LEFT));

                                    // If the time is up, count it as a wrong choice
                                    if (TIME_LEFT == 0) {
                                        // The loop stops before the time-out is reported, so no
                                        // further ticks follow zero.
                                        thread.interrupt();
                                        selected = true;
                                        selectedChoice(position, false);
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // Thread was interrupted, don't do anything with it
                }
            }
        };

        thread.start();
    }

    /**
     * Parse what answer the user selected as the one for this quiz question.
     * @param position The current position of this quiz question.
     */
    private void selectedChoice(int position, Boolean correctChoice) {
        // Stop the counting thread now that the user answered or ran out of time.
        if (thread != null && !thread.isInterrupted()) {
            // Interrupting ends the countdown loop at its next sleep or check. The host must be a
            // FlashcardQuizActivity, as the cast below assumes.
            thread.interrupt();
        }

        // Cast the activity to get at its methods.
        FlashcardQuizActivity flashcardQuizActivity = (FlashcardQuizActivity) getActivity();

        // Have the parent activity parse the choice.
        flashcardQuizActivity.quizOptionSelected(position, correctChoice);
    }
}
