/*
 * Binds AnimeDetails records to rows of a list layout. Each row shows a cover image loaded by
 * Picasso from an uploads base that the subtitle-language preference picks, plus status and type
 * text formatted through string resources, the date and the synopsis. The two title labels are
 * tinted with the theme's dark primary color. Row views are recycled through a ViewHolder kept as
 * the view's tag, so the child lookups run once per inflated view.
 */
package net.quarania.android.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.quarania.android.R;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

/**
 * Custom view adapter to show anime details and data.
 */
public class AnimeDetailsAdapter extends ArrayAdapter<JsonParser.AnimeDetails> {

    private Context context;
    private int layoutResId;
    private ArrayList<JsonParser.AnimeDetails> items;

    public AnimeDetailsAdapter(Context context, int textViewResourceId, ArrayList<JsonParser.AnimeDetails> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        // The resource passed as textViewResourceId is inflated as the whole row in getView, so it
        // must be a layout holding all seven IDs looked up there.
        layoutResId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so it is created detached and the adapter's
            // list attaches it later.
            convertView = vi.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.infoTitle = (TextView) convertView.findViewById(R.id.InfoTitle);
            holder.synopsisTitle = (TextView) convertView.findViewById(R.id.SynopsisTitle);
            holder.cover   = (ImageView) convertView.findViewById(R.id.Cover);
            holder.status  = (TextView) convertView.findViewById(R.id.Status);
            holder.date    = (TextView) convertView.findViewById(R.id.Date);
            holder.type    = (TextView) convertView.findViewById(R.id.Type);
            holder.synopsisText = (TextView) convertView.findViewById(R.id.SynopsisText);
            // The recycled branch below casts the tag back, which only works because every row
            // view handed out was built and tagged here.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JsonParser.AnimeDetails details = items.get(position);
        // A null entry skips all binding for that row.
        if (details != null) {
            holder.cover.setTag(details.cover);

            String language = Prefs.getSubsLanguage(context);
            // Only the value "es" selects the Spanish uploads base; any other language falls back
            // to the English one.
            int ua_uploads_path = language.equals("es")
                    ? R.string.ua_uploads_es
                    : R.string.ua_uploads_en;

            // Load the cover image, using the theme's primary color resource
            Picasso.with(context)
                    .load(context.getString(ua_uploads_path) + details.cover)
                    .placeholder(Prefs.resolveThemeAttribute(context, R.attr.colorPrimary))
                    .into(holder.cover);

            // Set primaryColorDark on titles
            int textColor = ContextCompat.getColor(context,
                    Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark));
            holder.infoTitle.setTextColor(textColor);
            holder.synopsisTitle.setTextColor(textColor);

            // The status resource is a format string that takes details.status as its argument;
            // the type line below works the same way.
            holder.status.setText(context.getString(R.string.status, details.status));
            holder.date.setText(details.date);
            holder.type.setText(context.getString(R.string.type, details.type));
            holder.synopsisText.setText(details.synopsis);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView infoTitle;
        TextView synopsisTitle;
        public ImageView cover;
        public TextView status;
        TextView date;
        TextView type;
        TextView synopsisText;
    }
}
