/*
 * Shows a list of terms with ad rows mixed in, and sends a tapped term to the term screen in one
 * of three ways. getCount and getView do matching arithmetic on ADS_CAP and DISPLAY_ADS_INTERVAL,
 * both read from integer resources in the constructor, to decide which positions are ads and which
 * term a non-ad position shows. When helper.offlineModeEnabled() is true, both skip ads and
 * positions map one to one onto terms. The two Boolean flags fixed at construction choose what a
 * tap does: open a new TermActivity, reload the current TermActivity, or hand the term id back to
 * SearchActivity as a result.
 */
package bd.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bd.mobile.CategoryActivity;
import bd.mobile.ListsActivity;
import bd.mobile.MainActivity;
import bd.mobile.R;
import bd.mobile.SearchActivity;
import bd.mobile.TermActivity;
import bd.mobile.db.Term;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public class ListAdapter extends ArrayAdapter<Term> {
    private Context context;
    int layoutResID;
    private ArrayList<Term> termList;
    private Helper helper;
    private Boolean termActivityExists = false;
    private Boolean fromTermActivity = false;
    private Activity activity = null;
    private int ADS_CAP;
    private int DISPLAY_ADS_INTERVAL;

    public ListAdapter(Helper helper, Context context, int layoutResourceID, ArrayList<Term> termList, Boolean termActivityExists, Boolean fromTermActivity, Activity activity) {
        super(context, layoutResourceID, termList);
        this.helper = helper;
        this.context = context;
        this.layoutResID = layoutResourceID;
        this.termList = termList;
        this.activity = activity;
        this.termActivityExists = termActivityExists;
        this.fromTermActivity = fromTermActivity;
        this.ADS_CAP = context.getResources().getInteger(R.integer.AD_CAP);
        this.DISPLAY_ADS_INTERVAL = context.getResources().getInteger(R.integer.AD_FREQUENCY_TERM_LIST);
    }

    // The ad rows come in addition to the terms: one after every DISPLAY_ADS_INTERVAL - 1 terms.
    @Override
    public int getCount() {
        if (helper.offlineModeEnabled()) {
            return termList.size();
        }
        // With 8 terms and an interval of 5 this adds min(cap, 8 / 4) = 2 rows (assuming a cap of
        // at least 2), so 10 rows are reported: positions 4 and 9 are ads, and 0 to 3 and 5 to 8
        // show the eight terms.
        return termList.size() + Math.min(ADS_CAP, termList.size() / (DISPLAY_ADS_INTERVAL - 1));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        ListItemHolder listItemHolder;
        if (listItem == null) {
            // The cast requires the context given to the constructor to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            listItemHolder = new ListItemHolder();
            listItem = inflater.inflate(layoutResID, parent, false);
            listItemHolder.itemName = (TextView) listItem.findViewById(R.id.search_item);
            listItemHolder.itemIcon = (ImageView) listItem.findViewById(R.id.search_item_icon);
            // Every row layout holds both the term views and an ad view, and the branch below
            // toggles their visibility, so a recycled row can switch between being an ad and being
            // a term.
            listItemHolder.adView = (PublisherAdView) listItem.findViewById(R.id.adView);
            listItem.setTag(listItemHolder);
        } else {
            listItemHolder = (ListItemHolder) listItem.getTag();
        }

        // Every DISPLAY_ADS_INTERVAL-th row is an ad, up to ADS_CAP ads, and none in offline mode.
        // With interval 5 and cap 3, positions 4, 9 and 14 are ads, but 19 is not because 19 < 15
        // fails.
        if (!helper.offlineModeEnabled() && ((position + 1) % DISPLAY_ADS_INTERVAL == 0 && position < (ADS_CAP * DISPLAY_ADS_INTERVAL))) {
            listItemHolder.itemName.setVisibility(View.GONE);
            listItemHolder.itemIcon.setVisibility(View.GONE);
            listItemHolder.adView.setVisibility(View.VISIBLE);

            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .build();

            // A new request is built and loaded each time an ad position is bound, including when
            // a recycled ad row scrolls back into view.
            listItemHolder.adView.loadAd(adRequest);
        } else {
            listItemHolder.itemName.setVisibility(View.VISIBLE);
            listItemHolder.itemIcon.setVisibility(View.VISIBLE);
            listItemHolder.adView.setVisibility(View.GONE);

            // Skips the ad rows above this one.
            final Term term = termList.get(helper.offlineModeEnabled() ? position : position - Math.min(ADS_CAP, position / DISPLAY_ADS_INTERVAL));
            listItemHolder.itemName.setText(term.getValue());
            listItemHolder.itemName.setTypeface(FontCache.get(Helper.getDefaultTypefaceString(), context));

            // The listener is replaced on every bind, so the term it captures always matches the
            // row's current position.
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No TermActivity is open yet: unless the host is MainActivity,
                    // CategoryActivity or ListsActivity, the current activity is finished before
                    // the new TermActivity is started with the id under "term_id".
                    if (!termActivityExists) {
                        if (!(context instanceof MainActivity) && !(context instanceof CategoryActivity) && !(context instanceof ListsActivity)) {
                            activity.finish();
                        }
                        Intent intent = new Intent(context, TermActivity.class);
                        intent.putExtra("term_id", term.getId());
                        context.startActivity(intent);
                    } else {
                        // The list sits inside TermActivity, so that screen reloads the chosen
                        // term instead of a new one being stacked on top; context must then be
                        // that TermActivity.
                        if (fromTermActivity) {
                            TermActivity termActivity = (TermActivity) context;

                            termActivity.loadTermById(term.getId());
                        } else {
                            // Otherwise context must be a SearchActivity; it returns the term id
                            // under "term_id" with RESULT_OK and closes.
                            SearchActivity searchActivity = (SearchActivity) context;

                            Intent result = new Intent();
                            result.putExtra("term_id", term.getId());
                            searchActivity.setResult(Activity.RESULT_OK, result);
                            searchActivity.finish();
                        }
                    }
                }
            });
        }
        return listItem;
    }

    private static class ListItemHolder {
        TextView itemName;
        ImageView itemIcon;
        PublisherAdView adView;
    }
}
