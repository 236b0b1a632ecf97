/*
 * Renders each Example as a list row with two text lines, the example text and its source, both in
 * the app's default typeface. The typeface is looked up once in the constructor and reused for
 * every row. Row views are recycled through a holder kept in the view's tag, so findViewById runs
 * only when a row is first inflated.
 */
package bd.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bd.mobile.R;
import bd.mobile.db.Example;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.FontCache;

import java.util.ArrayList;

public class ExampleAdapter extends ArrayAdapter<Example> {
    private Context context;
    int layoutResID;
    private ArrayList<Example> exampleList;
    private Typeface typeface;

    public ExampleAdapter(Context context, int layoutResourceID, ArrayList<Example> exampleList) {
        super(context, layoutResourceID, exampleList);
        this.context = context;
        this.layoutResID = layoutResourceID;
        this.exampleList = exampleList;
        // Fetched once here, so every call to getView applies this same Typeface instance instead
        // of looking it up per row.
        this.typeface = FontCache.get(Helper.getDefaultTypefaceString(), context);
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
            listItemHolder.example = (TextView) listItem.findViewById(R.id.example);
            listItemHolder.source = (TextView) listItem.findViewById(R.id.source);
            // The tag carries the holder to later calls that receive this view back as
            // convertView.
            listItem.setTag(listItemHolder);
        } else {
            listItemHolder = (ListItemHolder) listItem.getTag();
        }

        Example example = exampleList.get(position);
        listItemHolder.example.setText(example.getExample());
        listItemHolder.example.setTypeface(typeface);
        listItemHolder.source.setText(example.getSource());
        listItemHolder.source.setTypeface(typeface);
        return listItem;
    }

    private static class ListItemHolder {
        TextView example;
        TextView sourceUrl;
        TextView source;
    }
}
