/*
 * Backs an expandable navigation drawer. drawerGroupsList gives the top-level entries in order,
 * and drawerItemList maps each of those entries to its children. Every child lookup goes from the
 * group position to the group DrawerItem and then through the map, so each group needs a map
 * entry, an empty list for a group without children. Group rows show an icon, a coloured label and
 * an expand arrow, while child rows show only a label. Both kinds of row keep their views in a
 * DrawerItemHolder stored in the view's tag, built with the constructor that matches the row kind.
 */
package bd.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.mobile.R;
import bd.mobile.helpers.Helper;
import bd.mobile.ui.DrawerItem;
import bd.mobile.ui.FontCache;

import java.util.HashMap;
import java.util.List;

public class NavigationAdapter extends BaseExpandableListAdapter {
    Context context;
    private Helper helper;
    List<DrawerItem> drawerGroupsList;
    HashMap<DrawerItem, List<DrawerItem>> drawerItemList;
    private HashMap<Integer, String> groups;

    public NavigationAdapter(Context context, Helper helper, HashMap<Integer, String> groups,
                             List<DrawerItem> listGroups, HashMap<DrawerItem, List<DrawerItem>> listItems) {
        this.context = context;
        this.helper = helper;
        this.groups = groups;
        this.drawerGroupsList = listGroups;
        this.drawerItemList = listItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-step lookup: position to group object, then a HashMap get keyed by that object, so
        // the map's keys must equal the list's items under equals and hashCode.
        return this.drawerItemList.get(this.drawerGroupsList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, unique only within one group; hasStableIds returning false
        // tells the list not to rely on them across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        DrawerItem dItem = (DrawerItem) getChild(groupPosition, childPosition);
        DrawerItemHolder drawerHolder;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Unlike group rows, this inflates with a null root, so the layout's root layout_
            // attributes are not applied from a parent.
            convertView = infalInflater.inflate(R.layout.list_item_navigation_child, null);
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.navigation_item_child_layout);
            TextView itemName = (TextView) convertView.findViewById(R.id.navigation_child_item);
            // Child holders use the two-argument constructor, which leaves icon and indicator
            // null; only getGroupView reads those fields.
            drawerHolder = new DrawerItemHolder(layout, itemName);
        } else {
            drawerHolder = (DrawerItemHolder) convertView.getTag();
        }

        drawerHolder.itemName.setText(dItem.getItemName());
        // The tag is set on fresh and recycled views alike, so whichever view comes back as
        // convertView still carries its holder.
        convertView.setTag(drawerHolder);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same map lookup as getChild; a group whose list is empty reports 0, which hides its
        // arrow in getGroupView.
        return this.drawerItemList.get(this.drawerGroupsList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.drawerGroupsList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.drawerGroupsList.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        DrawerItem dItem = (DrawerItem) getGroup(groupPosition);
        DrawerItemHolder drawerHolder;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent so its layout params resolve, but with attachToRoot
            // false because the list attaches the returned view itself.
            convertView = infalInflater.inflate(R.layout.list_item_navigation_group, parent, false);
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.navigation_item_group_layout);
            ImageView icon = (ImageView) convertView.findViewById(R.id.navigation_item_group_icon);
            TextView itemName = (TextView) convertView.findViewById(R.id.navigation_item_group);
            ImageView indicator = (ImageView) convertView.findViewById(R.id.navigation_item_indicator);
            drawerHolder = new DrawerItemHolder(layout, icon, itemName, indicator);
        } else {
            drawerHolder = (DrawerItemHolder) convertView.getTag();
        }

        // Icon and colour come from resource ids on the DrawerItem; the same colour tints the
        // icon, the label and the arrow.
        drawerHolder.icon.setImageDrawable(convertView.getResources().getDrawable(dItem.getImgResId()));
        drawerHolder.icon.setColorFilter(convertView.getResources().getColor(dItem.getColorId()));
        drawerHolder.itemName.setText(dItem.getItemName());
        drawerHolder.itemName.setTextColor(convertView.getResources().getColor(dItem.getColorId()));
        // The default typeface is set first on every bind, so a recycled row that had been bold
        // returns to normal; only items whose colour id is R.color.BD_Test are switched to bold
        // after it.
        drawerHolder.itemName.setTypeface(FontCache.get(Helper.getDefaultTypefaceString(), context));

        if (dItem.getColorId() == R.color.BD_Test) {
            drawerHolder.itemName.setTypeface(FontCache.get(Helper.getBoldTypefaceString(), context));
        }

        // INVISIBLE rather than GONE keeps the arrow's space in the row layout when a group has no
        // children.
        if (getChildrenCount(groupPosition) == 0) {
            drawerHolder.indicator.setVisibility(View.INVISIBLE);
        } else {
            drawerHolder.indicator.setVisibility(View.VISIBLE);
            // Points up while the group is expanded and down while it is collapsed, and is redrawn
            // each time the list rebinds the group view.
            drawerHolder.indicator.setImageResource((isExpanded) ?
                    R.drawable.ic_fa_angle_up : R.drawable.ic_fa_angle_down);
            drawerHolder.indicator.setColorFilter(convertView.getResources().getColor(dItem.getColorId()));
        }

        convertView.setTag(drawerHolder);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so taps on children reach the list's child click
        // handling.
        return true;
    }

    /**
     * Serves both row kinds: the two-argument constructor fills child rows, the four-argument one
     * fills group rows.
     */
    private static class DrawerItemHolder {
        RelativeLayout layout;
        ImageView icon;
        TextView itemName;
        ImageView indicator;

        private DrawerItemHolder(RelativeLayout layout, TextView itemName) {
            this.layout = layout;
            this.itemName = itemName;
        }

        private DrawerItemHolder(RelativeLayout layout, ImageView icon, TextView itemName, ImageView indicator) {
            this.layout = layout;
            this.icon = icon;
            this.itemName = itemName;
            this.indicator = indicator;
        }
    }
}
