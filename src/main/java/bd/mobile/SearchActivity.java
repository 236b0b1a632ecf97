/*
 * Runs a term search on each edit of the search box and shows the results in a ListView. It
 * replaces the list's adapter with a new one every time. The boolean read from the launching
 * intent is passed into each adapter, so the adapter decides what a tapped row does.
 */
package bd.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import bd.mobile.adapters.ListAdapter;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;

import java.util.ArrayList;

/**
 * Lists the terms matching the search box on every change. Opened from TermActivity (the
 * "term_activity_exists" extra), a tapped term is returned to it instead of being opened.
 */
public class SearchActivity extends ActionBarActivity {

    private Context context;
    private Helper helper;
    /**
     * Fixed for the life of the screen, taken from the intent in onCreate.
     */
    private Boolean termActivityExists;
    private ListView searchResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        context = this;
        helper = (Helper) getApplication();
        helper.setContext(context);
        // A launch without the extra counts as not coming from a term screen.
        termActivityExists = getIntent().getBooleanExtra("term_activity_exists", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_primary));
        }

        searchResults = (ListView) findViewById(R.id.searchResults);
        EditText searchBox = (EditText) findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every change, including deletions, so the list always matches the
                // full current text.
                listTerms(s.toString());
            }
        });
    }

    private void listTerms(String text) {
        // An empty box gives an empty list without querying the database, so clearing the text
        // clears the results.
        ArrayList<Term> terms = (text.length() > 0) ? new Term(context).search(text) : new ArrayList<Term>();
        // A new adapter is set on every keystroke, and it receives this activity as well as the
        // context.
        searchResults.setAdapter(new ListAdapter(helper, context, R.layout.list_item_terms, terms, termActivityExists, false, this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
