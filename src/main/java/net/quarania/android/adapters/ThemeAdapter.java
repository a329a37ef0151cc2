/*
 * Supplies theme swatches for a selection list. Each item is a style resource ID, and getView
 * resolves that style's colorPrimary and colorPrimaryDark attributes into colors, which it paints
 * as the backgrounds of two image views. getItem returns the style ID itself, while getItemId
 * returns only the position.
 */
package net.quarania.android.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.quarania.android.R;

public class ThemeAdapter extends BaseAdapter {

    private List<Integer> colors;
    private Context context;

    public ThemeAdapter(Context context, List<Integer> colors) {
        this.colors = colors;
        this.context = context;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the XML layout params apply while
            // the adapter view still does the attaching.
            convertView = vi.inflate(R.layout.theme_item, parent, false);
            vh = new ViewHolder();
            vh.darkColorView = (ImageView) convertView.findViewById(R.id.primaryColorDark);
            vh.colorView = (ImageView) convertView.findViewById(R.id.primaryColor);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        int theme = colors.get(position);
        int primaryColor;
        int primaryDarkColor;

        // The attribute array's order fixes the indexes read below: 0 is colorPrimary and 1 is
        // colorPrimaryDark.
        TypedArray ta = context.obtainStyledAttributes(theme, new int[] {
                R.attr.colorPrimary, R.attr.colorPrimaryDark
        });
        // getResourceId returns 0 when the style lacks the attribute or gives a literal color, so
        // each style in the list must reference color resources for both attributes for
        // ContextCompat.getColor to resolve.
        primaryDarkColor = ContextCompat.getColor(context, ta.getResourceId(1, 0));
        primaryColor = ContextCompat.getColor(context, ta.getResourceId(0, 0));
        // Recycling returns the TypedArray to the system pool, so it must come after the last
        // read.
        ta.recycle();

        vh.darkColorView.setBackgroundColor(primaryDarkColor);
        vh.colorView.setBackgroundColor(primaryColor);

        return convertView;
    }

    private class ViewHolder {
        ImageView darkColorView;
        ImageView colorView;
    }
}
