/*
 * Shows the definition of the host activity's current term in a selectable text view, and records
 * a screen view through the app-wide helper. onCreateView stores the inflated view and points the
 * helper at the activity before loadDefinition runs, because the definition setup and the
 * selection menu callback both read them. The custom selection menu copies the selected text, or
 * all of it, followed by an APA citation for the term. The fragment must be hosted by a
 * TermActivity, because both the loader and the copy action cast getActivity() to it.
 */
package bd.mobile.fragments.terms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bd.mobile.R;
import bd.mobile.TermActivity;
import bd.mobile.db.Term;
import bd.mobile.helpers.Citation;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.analytics.Tracker;

public class TermFragment extends Fragment {

    /**
     * Kept so that loadDefinition and the selection callback can find the definition view after
     * onCreateView has returned.
     */
    private View view;
    private Context context;

    private Helper helper;
    private Tracker googleTracker;
    private String font = Helper.getDefaultTypefaceString();
    /**
     * Bound to the looper of the thread that constructs the fragment; postText queues its work
     * there.
     */
    private Handler mHandler = new Handler();

    String trackerBaseName = "TermFragment";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_term_main, container, false);
        this.view = view;
        helper = (Helper) getActivity().getApplication();
        // Must come before loadDefinition, because the helper reads the font size and offline mode
        // preferences through this context.
        helper.setContext(context);
        googleTracker = helper.getTracker();
        helper.trackPage(googleTracker, trackerBaseName);
        loadDefinition();
        return view;
    }

    private void loadDefinition() {
        TermActivity termActivity = (TermActivity)getActivity();
        Term term = termActivity.getTerm();
        // Without a term the layout stays as inflated, with no text and no ad.
        if (term != null) {
            TextView termDefinition = (TextView)view.findViewById(R.id.termDefinition);
            termDefinition.setTextIsSelectable(true);
            termDefinition.setCustomSelectionActionModeCallback(mActionModeCallback);
            String definitionString = term.getDefinitionString();
            // The text is set on a later pass of the handler's queue, while the size and typeface
            // below apply at once.
            postText(termDefinition, definitionString);
            termDefinition.setTextSize(helper.getPreferredFontSize());
            termDefinition.setTypeface(FontCache.get(font, context));
            if (!helper.offlineModeEnabled()) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.termLayout);
                helper.loadAd(layout, getActivity().getLayoutInflater(), R.integer.AD_MEDIUM);
            }
        }
    }

    public void postText(final TextView textView, final String text) {
        mHandler.post(new Runnable() {
            @Override public void run() {
                textView.setText(text);
            }
        });
    }

    /**
     * Replaces the standard selection menu with the app's own items; the built-in copy and
     * select-all entries are removed so that only the custom ones remain.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("");
            mode.setSubtitle("");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_selectable, menu);
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.selectAll);
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the system the menu was not changed on this pass.
            return false;
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            TextView termDefinition = (TextView)view.findViewById(R.id.termDefinition);
            // Items are matched by their displayed title, so the menu resource must use exactly
            // these titles; any other item returns false and is left to the system.
            switch (String.valueOf(item.getTitle())) {

                case "select all":
                    Selection.setSelection(
                            (Spannable)termDefinition.getText(), 0,
                            termDefinition.getText().length()
                    );
                    termDefinition.setSelected(true);

                    break;

                case "copy":
                    // When the view is not focused, the range defaults to the whole text.
                    // Selection start can exceed end when the user drags backwards, so min and max
                    // put them in order: start 10 and end 4 give the range 4 to 10.
                    int min = 0;
                    int max = termDefinition.getText().length();
                    if (termDefinition.isFocused()) {
                        min = Math.min(termDefinition.getSelectionStart(), termDefinition.getSelectionEnd());
                        max = Math.max(termDefinition.getSelectionStart(), termDefinition.getSelectionEnd());
                    }

                    TermActivity termActivity = (TermActivity)getActivity();
                    Term term = termActivity.getTerm();
                    Citation cite = new Citation(term);
                    String citeStr = cite.format(Citation.Format.APA);
                    // The citation string begins with a space, so it sits directly after the
                    // copied text.
                    CharSequence selectedText = termDefinition.getText().subSequence(min, max) + citeStr;

                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text/plain", ""+selectedText);

                    clipboard.setPrimaryClip(clip);
                    helper.showMessageToast("Copied to clipboard", getActivity(), Toast.LENGTH_SHORT);
                    // Ends the selection mode once the clip has been set.
                    mode.finish();
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
        }
    };

}
