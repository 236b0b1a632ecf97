/*
 * Shows one flashcard whose two sides hold front and back text, where a tap flips to the other
 * side and a zoom icon opens the full text in a dialog. newInstance puts both strings in the
 * arguments bundle, onCreate reads them back into fields, and onCreateView fills both sides, sizes
 * the text by its length and wires every tap. showCompleteContent uses the typeface and context
 * set in onCreateView, which holds because only listeners registered there call it.
 */
package bd.mobile.fragments.flashcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.mobile.R;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

public class CardStudyFragment extends Fragment {
    String front;
    String back;

    private View view = null;
    private Context context;
    private Typeface typeface;

    // Google Tracker
    private Tracker googleTracker;
    String trackerBaseName = "CardStudyFragment";

    private Helper helper;

    /**
     * Create a new instance of a new card fragment with the provided parameters
     */
    public static CardStudyFragment newInstance(String front, String back) {
        // The text goes into the arguments rather than fields so that a fragment rebuilt by the
        // system can still read it in onCreate.
        CardStudyFragment cardStudyFragment = new CardStudyFragment();

        // Supply the card text as an argument.
        Bundle args = new Bundle();
        args.putString("front", front);
        args.putString("back", back);

        cardStudyFragment.setArguments(args);

        return cardStudyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an arguments bundle both sides become empty strings, so the length checks in
        // onCreateView still work; a bundle that lacks a key would give null instead.
        front = (getArguments() != null ? getArguments().getString("front") : "");
        back = (getArguments() != null ? getArguments().getString("back") : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // Inflate the controls for the fragment.
        View view = inflater.inflate(R.layout.fragment_flashcard_study, container, false);
        this.view = view;

        //Initialize the Helper class
        helper = (Helper) getActivity().getApplication();
        helper.setContext(context);

        // Start Google Tracker
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);

        // Set text in the correct text view control.
        TextView frontContent = (TextView) view.findViewById(R.id.frontContent);
        TextView backContent = (TextView) view.findViewById(R.id.backContent);

        final ImageView zoomContentFront = (ImageView) view.findViewById(R.id.zoomContentFront);
        final ImageView zoomContentBack = (ImageView) view.findViewById(R.id.zoomContentBack);

        frontContent.setText(front);
        backContent.setText(back);

        // Initialize font
        typeface = FontCache.get(Helper.getDefaultTypefaceString(), context);

        // The typeface comes from FontCache and is kept in a field so the zoom dialog can reuse
        // it.
        backContent.setTypeface(typeface);
        frontContent.setTypeface(typeface);

        // Check content length to change text size
        if (front.length() <= context.getResources().getInteger(R.integer.card_small_length)) {
            frontContent.setTextSize(20.0F);
        } else if (front.length() >= context.getResources().getInteger(R.integer.card_long_length)) {
            zoomContentFront.setVisibility(View.VISIBLE);
        }

        // Length picks one of three cases from two integer resources: at most card_small_length
        // gets 20sp text, at least card_long_length reveals the zoom icon, and anything between
        // keeps the layout's size and hides no text behind a dialog; for example, with limits of
        // 10 and 100, a 40-character back stays unchanged.
        if (back.length() <= context.getResources().getInteger(R.integer.card_small_length)) {
            backContent.setTextSize(20.0F);
        } else if (back.length() >= context.getResources().getInteger(R.integer.card_long_length)) {
            zoomContentBack.setVisibility(View.VISIBLE);
        }

        // Flip the card on tap
        final RelativeLayout frontCard = (RelativeLayout) view.findViewById(R.id.frontCard);
        final RelativeLayout backCard = (RelativeLayout) view.findViewById(R.id.backCard);

        // Visibility swaps at once, not after the animation, so only one side is laid out at a
        // time; the front goes to 180 and the back to 360 here, and the back listener sends them
        // to 0 and 180, so each tap moves both sides to a new angle and the rotation plays again.
        frontCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frontCard.animate().rotationY(180).start();
                backCard.animate().rotationY(360).start();

                backCard.setVisibility(View.VISIBLE);
                frontCard.setVisibility(View.GONE);
            }
        });

        backCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backCard.animate().rotationY(180).start();
                frontCard.animate().rotationY(0).start();

                frontCard.setVisibility(View.VISIBLE);
                backCard.setVisibility(View.GONE);
            }
        });

        // The icons only become visible for long text, so this dialog is reached only when the
        // card may be cut off.
        zoomContentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleteContent(front);
            }
        });

        zoomContentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompleteContent(back);
            }
        });

        return view;
    }

    /**
     * Display an alert dialog with the complete content of the card
     * @param content {String} - Content of the card
     */
    private void showCompleteContent(String content) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // No parent is given because the dialog supplies its own container for this layout.
        View dialogLayout = layoutInflater.inflate(R.layout.alertdialog_flashcard_more, null);

        TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.dialogMessage);

        dialogMessage.setTypeface(typeface);
        dialogMessage.setText(content);

        // Initialize Alert Dialog Builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setView(dialogLayout);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        // Show the AlertDialog
        alertDialog.show();

        // Consume all key events; BACK only dismisses the dialog
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }

                // Returning true even for BACK keeps the dialog's default key handling from
                // running as well.
                return true;
            }
        });

        // The button is looked up in the dialog layout, not the fragment view, since it belongs to
        // the inflated dialog content.
        Button ok = (Button) dialogLayout.findViewById(R.id.dialogOk);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
}
