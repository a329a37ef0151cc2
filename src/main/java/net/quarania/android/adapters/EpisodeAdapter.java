/*
 * Adapts EpisodeInfo items to rows showing an episode label, two source fields and a screenshot
 * loaded by Picasso. Rows are recycled with an EpisodeHolder in the view's tag. Viewed episodes
 * are greyed, using a key built from the current anime id and the episode id.
 */
package net.quarania.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.quarania.android.AnimeActivity;
import net.quarania.android.R;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

public class EpisodeAdapter extends ArrayAdapter<JsonParser.EpisodeInfo> {
    private Context context;
    private int layoutResId;
    private View.OnClickListener popupListener;
    /**
     * The same list passed to ArrayAdapter, so getItem in getView and episodes.get refer to the
     * same items.
     */
    private ArrayList<JsonParser.EpisodeInfo> episodes;

    public EpisodeAdapter(Context context, int textViewResourceId,
                          ArrayList<JsonParser.EpisodeInfo> objects, View.OnClickListener popupListener) {
        super(context, textViewResourceId, objects);
        this.episodes = objects;
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.popupListener = popupListener;
    }

    private class EpisodeHolder {
        public TextView idView;
        TextView vkView;
        TextView altServerView;
        public ImageView screenView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        EpisodeHolder holder;

        // Inflates only for a new row; a recycled row reuses the holder stored in its tag.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new EpisodeHolder();

            holder.idView = (TextView)row.findViewById(R.id.id);
            holder.vkView = (TextView)row.findViewById(R.id.vk);
            holder.altServerView = (TextView)row.findViewById(R.id.altServer);
            holder.screenView = (ImageView)row.findViewById(R.id.screen);

            row.setTag(holder);

        } else {
            holder = (EpisodeHolder) row.getTag();
        }

        JsonParser.EpisodeInfo episode = episodes.get(position);
        // A null episode leaves the recycled row's earlier contents unchanged.
        if(episode != null) {
            // The viewed key joins the static AnimeActivity.animeId and the episode id with an
            // underscore: anime "12" and episode "3" give "12_3".
            if (Prefs.isChapterViewed(context, AnimeActivity.animeId + "_" + episode.id)) {
                holder.idView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.greyPrimaryDark));
            } else {
                holder.idView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark)));
            }

            holder.idView.setText(context.getString(R.string.episode) + " " + episode.id);

            holder.vkView.setText(episode.vk);
            holder.altServerView.setText(episode.drive);

            //Screen URL
            int screen_cache = Prefs.getSubsLanguage(context).equals("es") ? R.string.screen_cache_es
                    : R.string.screen_cache_en;
            Picasso.with(context)
                    .load(context.getString(screen_cache) + episode.screen)
                    .placeholder(Prefs.resolveThemeAttribute(context, R.attr.colorPrimary))
                    .into(holder.screenView);

            //Popup Menu
            ImageView imageView = (ImageView) row.findViewById(R.id.popupMenu);
            // The popup icon's tag is this row's episode, which the shared popupListener reads to
            // know which row was tapped.
            imageView.setTag(getItem(position));
            imageView.setOnClickListener(popupListener);
        }

        return row;
    }
}
