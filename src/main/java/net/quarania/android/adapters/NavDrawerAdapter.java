/*
 * Backs the navigation drawer's expandable list: group titles come from groups, and each group's
 * Category children come from childrenMap under that title. Group positions have fixed roles.
 * Positions 0 to 3 are the sort order, status, genres and language groups with an expand
 * indicator, 4 is a separator row, and 5 to 7 get the favorites, chat and settings icons. Child
 * rows show the entry that matches the current setting, read from Prefs or
 * MainActivity.selectedFilter, in the theme color and the rest in grey. Views are recycled with
 * holders kept in each row's tag.
 */
package net.quarania.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.quarania.android.MainActivity;
import net.quarania.android.R;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

public class NavDrawerAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    /**
     * Every title in groups needs an entry here, even for groups with no children, because
     * getChildrenCount and getCategory look it up by title.
     */
    private HashMap<String, ArrayList<JsonParser.Category>> childrenMap;
    private int groupLayoutId;
    private int childLayoutId;

    public NavDrawerAdapter(Context context, int groupLayoutId, int childLayoutId, List<String> groups,
                            HashMap<String, ArrayList<JsonParser.Category>> childrenMap) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = childrenMap;
        this.groupLayoutId = groupLayoutId;
        this.childLayoutId = childLayoutId;
    }

    private class GroupHolder {
        public ImageView iconView;
        TextView titleView;
        ImageView indicatorView;
    }

    private class ChildHolder {
        public ImageView iconView;
        public TextView nameView;
        TextView countView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, not stable ids, so they change if groups or children are reordered.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public JsonParser.Category getCategory(int groupPosition, int childPosition) {
        String group = groups.get(groupPosition);
        return childrenMap.get(group).get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getCategory(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's position doubles as its id, unique only within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        View row = convertView;
        ChildHolder holder;

        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the parent but not attached, so the layout params come from the list.
            row = inflater.inflate(childLayoutId, parent, false);

            holder = new ChildHolder();
            holder.iconView = (ImageView) row.findViewById(R.id.catIcon);
            holder.nameView = (TextView) row.findViewById(R.id.catName);
            holder.countView = (TextView) row.findViewById(R.id.catCount);

            row.setTag(holder);
        }
        else {
            holder = (ChildHolder) row.getTag();
        }

        JsonParser.Category category = getCategory(groupPosition, childPosition);
        if(category != null) {

            // Both colors are resolved each time a child is bound: the theme's colorPrimaryDark
            // for the active entry and grey for the others.
            final int activeColor = android.support.v4.content.ContextCompat.getColor(context, Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark));
            final int inactiveColor = android.support.v4.content.ContextCompat.getColor(context, R.color.greyPrimaryDark);

            switch (groupPosition) {
                //Ordering list by
                case 0:
                    // In group 0 the active child is the one whose position equals the stored list
                    // order index.
                    if (childPosition == Prefs.getListOrder(context)) {
                        holder.iconView.setColorFilter(activeColor);
                        holder.nameView.setTextColor(activeColor);
                    }else {
                        holder.iconView.setColorFilter(inactiveColor);
                        holder.nameView.setTextColor(inactiveColor);
                    }
                    break;
                //Anime Status Mode
                case 1:
                    // Group 1 compares the position with the stored status index in the same way.
                    if (childPosition == Prefs.getListStatus(context)) {
                        holder.iconView.setColorFilter(activeColor);
                        holder.nameView.setTextColor(activeColor);
                    }else {
                        holder.iconView.setColorFilter(inactiveColor);
                        holder.nameView.setTextColor(inactiveColor);
                    }
                    break;
                //Anime Genres
                case 2:
                    // Group 2 matches by category id instead of position, against
                    // MainActivity.selectedFilter.
                    if (category.id.equals(MainActivity.selectedFilter)) {
                        holder.iconView.setColorFilter(activeColor);
                        holder.nameView.setTextColor(activeColor);
                    }else {
                        holder.iconView.setColorFilter(inactiveColor);
                        holder.nameView.setTextColor(inactiveColor);
                    }

                    Drawable background = holder.countView.getBackground();
                    // The count badge background is tinted with the active color for every genre,
                    // selected or not.
                    background.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                //Anime Language
                case 3:
                    // Group 3 compares the position with the stored language index.
                    if (childPosition == Prefs.getLanguageIndex(context)) {
                        holder.iconView.setColorFilter(activeColor);
                        holder.nameView.setTextColor(activeColor);
                    }else {
                        holder.iconView.setColorFilter(inactiveColor);
                        holder.nameView.setTextColor(inactiveColor);
                    }
                    break;
                default:
                    break;
            }

            holder.nameView.setText(category.name);
            // The count badge is shown only for categories that have an id; otherwise it is
            // removed from the layout with GONE.
            if(category.id != null) {
                holder.countView.setText(category.count);
                holder.countView.setVisibility(View.VISIBLE);
            } else {
                holder.countView.setVisibility(View.GONE);
            }
        }

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenMap.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        GroupHolder holder;

        // A new row is inflated for the separator position and whenever the recycled row is a
        // separator, since a separator row has no GroupHolder in its tag to reuse.
        if(row == null || groupPosition == 4 || row.findViewById(R.id.separator) != null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (groupPosition == 4) { /*SEPARATOR*/
                row = inflater.inflate(R.layout.navdrawer_separator, parent, false);
                // The separator row is returned at once, without title, indicator or icon.
                return row;
            } else {
                row = inflater.inflate(groupLayoutId, parent, false);

                holder = new GroupHolder();
                holder.iconView = (ImageView) row.findViewById(R.id.icon);
                holder.titleView = (TextView) row.findViewById(R.id.group);
                holder.indicatorView = (ImageView) row.findViewById(R.id.indicator);

                row.setTag(holder);
            }
        }
        else {
            holder = (GroupHolder) row.getTag();
        }

        String title = (String) getGroup(groupPosition);
        holder.titleView.setText(title);

        // Only the four filter groups show the expand indicator, switching between less and more
        // with isExpanded; other groups hide it.
        if (groupPosition <= 3) { /* Expanding header group */
            if (isExpanded) {
                holder.indicatorView.setVisibility(View.VISIBLE);
                holder.indicatorView.setImageResource(R.drawable.ic_expand_less);
            } else {
                holder.indicatorView.setVisibility(View.VISIBLE);
                holder.indicatorView.setImageResource(R.drawable.ic_expand_more);
            }
        }else{
            holder.indicatorView.setVisibility(View.GONE);
        }

        // Position 4 never reaches this switch; positions without a case keep whatever icon the
        // recycled row had.
        switch (groupPosition) {
            case 0: holder.iconView.setImageResource(R.drawable.ic_navdrawer_sort); break;
            case 1: holder.iconView.setImageResource(R.drawable.ic_navdrawer_show); break;
            case 2: holder.iconView.setImageResource(R.drawable.ic_navdrawer_genres); break;
            case 3: holder.iconView.setImageResource(R.drawable.ic_navdrawer_language); break;

            case 5: holder.iconView.setImageResource(R.drawable.ic_navdrawer_favorites); break;

            case 6: holder.iconView.setImageResource(R.drawable.ic_navdrawer_chat); break;

            case 7: holder.iconView.setImageResource(R.drawable.ic_navdrawer_settings); break;
        }

        return row;
    }
}
