/*
 * Adapts a list of AnimeSummary items to rows with name, categories and a cover image loaded by
 * Picasso, and supports filtering by name. The adapter reads from its own items field instead of
 * the list held by ArrayAdapter: getCount, getItem and getView all use items, and the filter swaps
 * items for a filtered copy. The first filter pass saves the full list in originalItems, so later
 * passes, including an empty query, start from every item.
 */
package net.quarania.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import net.quarania.android.R;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

public class AnimeSummaryAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResId;
    private View.OnClickListener popupListener;
    /**
     * Starts as the constructor's list and is replaced by a new list each time a filter result is
     * published.
     */
    private ArrayList<JsonParser.AnimeSummary> items;
    /**
     * Guards the copies made from originalItems.
     */
    private final Object lock = new Object();
    /**
     * Null until the first filter pass; after that, the unfiltered list.
     */
    private ArrayList<JsonParser.AnimeSummary> originalItems;
    private Filter filter;

    public AnimeSummaryAdapter(Context context, int textViewResourceId,
                               ArrayList<JsonParser.AnimeSummary> objects, View.OnClickListener popupListener) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.popupListener = popupListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Inflates only when no recycled row is given; the holder in the row's tag saves the
        // findViewById lookups on reuse.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();

            holder.pidView = (TextView) row.findViewById(R.id.pid);
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.catsView = (TextView) row.findViewById(R.id.cats);
            holder.coverView = (ImageView) row.findViewById(R.id.cover);
            holder.coverUrlView = (TextView) row.findViewById(R.id.cover_url);

            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        JsonParser.AnimeSummary animeSummary = items.get(position);
        // A null item leaves the recycled row's previous contents in place.
        if(animeSummary != null) {
            //Set colors
            if (Prefs.isAnimeViewed(context, animeSummary.id)) {
                holder.nameView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.greyPrimaryDark));
            } else {
                holder.nameView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark)));
            }

            holder.pidView.setText(animeSummary.id);
            holder.nameView.setText(animeSummary.name);
            holder.catsView.setText(animeSummary.cats);

            //Uploads URL
            int ua_uploads = Prefs.getSubsLanguage(context).equals("es") ? R.string.ua_uploads_es : R.string.ua_uploads_en;
            Picasso.with(context)
                    .load(context.getString(ua_uploads) + animeSummary.cover)
                    .placeholder(Prefs.resolveThemeAttribute(context, R.attr.colorPrimary))
                    .into(holder.coverView);

            holder.coverUrlView.setText(animeSummary.cover);

            //Popup Menu
            ImageView imageView = (ImageView) row.findViewById(R.id.popupMenu);
            // The row's popup icon carries its item as a tag, so the shared popupListener can tell
            // which anime was tapped.
            imageView.setTag(getAnimeAt(position));
            imageView.setOnClickListener(popupListener);
        }

        return row;
    }

    private class ViewHolder {
        public TextView pidView;
        public TextView nameView;
        TextView catsView;
        public ImageView coverView;
        TextView coverUrlView;
    }

    public Object getItem(int location) {
        return getAnimeAt(location);
    }

    public JsonParser.AnimeSummary getAnimeAt(int location) {
        return items.get(location);
    }

    public int getCount() {
        return items.size();
    }

    public Filter getFilter() {
        // Created lazily and reused across calls.
        if (filter == null) {
            filter = new SummaryFilter();
        }
        return filter;
    }

    private class SummaryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a Filter worker thread; publishResults then applies the result on the UI
            // thread.
            FilterResults results = new FilterResults();

            //Save reference to original values in case it is needed to be filtered again
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (constraint == null || constraint.length() == 0) {
                ArrayList<JsonParser.AnimeSummary> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is case-insensitive with US lowercasing: an item matches if its whole
                // name or any space-separated word starts with the query. For "sk", "Blue Sky
                // Tale" matches through "sky", while "ale" matches none of its words.
                String prefixString = constraint.toString().toLowerCase(Locale.US);
                ArrayList<JsonParser.AnimeSummary> values;

                synchronized (lock) {
                    values = new ArrayList<>(originalItems);
                }

                final int count = values.size();
                final ArrayList<JsonParser.AnimeSummary> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final JsonParser.AnimeSummary value = values.get(i);
                    final String valueText = value.name.toLowerCase(Locale.US);

                    //First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        // The else branch and the break keep each item from being added more than
                        // once.
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (ArrayList<JsonParser.AnimeSummary>) results.values;
            // An empty result invalidates the data set instead of only signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
