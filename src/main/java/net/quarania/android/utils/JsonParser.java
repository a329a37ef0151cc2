/*
 * Turns server JSON arrays into lists of plain holder objects: anime summaries, episode entries,
 * anime details and categories. Each parser walks the array by index, reads named string fields
 * with getString, which throws JSONException when a field is missing, and wraps the values in a
 * holder. Only the summary parser consults preferences. The holders other than Category are inner
 * classes, so they can only be created through a JsonParser instance.
 */
package net.quarania.android.utils;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Parse anime feed JSONArray to AnimeSummary object container.
     */
    public ArrayList<AnimeSummary> parseAnimeSummaries(Context ctx, JSONArray input)
            throws JSONException {
        // Create datasource
        ArrayList<AnimeSummary> mAnimeSummaries = new ArrayList<>();
        // Read once before the loop, so all entries in this call use the same setting.
        boolean filterFavorites = Prefs.isAnimeHideViewEnabled(ctx);

        for (int i = 0; i < input.length(); i++) {
            // Each element must be a JSON object; any other element fails the cast.
            JSONObject anime = (JSONObject) input.get(i);
            // When the preference from isAnimeHideViewEnabled is on, IDs that Prefs reports as
            // viewed are dropped, so the result can be shorter than the input.
            if (filterFavorites && Prefs.isAnimeViewed(ctx, anime.getString("id"))) {
                continue;
            }

            mAnimeSummaries.add(new AnimeSummary(anime.getString("id"), anime.getString("name"),
                    anime.getString("cats"), anime.getString("cover")));
        }

        return mAnimeSummaries;
    }

    /**
     * A non-static inner class, so each instance is tied to the JsonParser that made it.
     */
    public class AnimeSummary {
        public String id;
        public String name;
        public String cats;
        public String cover;

        public AnimeSummary(String id, String name, String cats, String cover) {
            this.id = id;
            this.name = name;
            this.cats = cats;
            this.cover = cover;
        }
    }

    /**
     * Parse JSONArray of an anime to videoItems object container.
     */
    public ArrayList<EpisodeInfo> parseVideoItems(JSONArray fullEpInfo) throws JSONException {
        ArrayList<EpisodeInfo> episodeInfo = new ArrayList<>();
        for (int i = 0; i < fullEpInfo.length(); i++) {
            JSONObject video = (JSONObject) fullEpInfo.get(i);
            // "drive" is the only optional field and becomes an empty string when absent; id, vk
            // and screen are required.
            String drive = video.has("drive") ? video.getString("drive") : "";

            // Construct videoItems object with episode data
            episodeInfo.add(new EpisodeInfo(video.getString("id"), video.getString("vk"), drive,
                    video.getString("screen")));
        }

        return episodeInfo;
    }

    public class EpisodeInfo{
        public String id;
        public String vk;
        public String drive;
        public String screen;

        EpisodeInfo(String id, String vk, String drive, String screen) {
            this.id = id;
            this.vk = vk;
            this.drive = drive;
            this.screen = screen;
        }
    }

    /**
     * Parse JSONArray of an anime to details object container.
     */
    public ArrayList<AnimeDetails> parseAnimeDetails(JSONArray animeDetails) throws JSONException {
        ArrayList<AnimeDetails> mAnimeDetails = new ArrayList<>();
        for (int i = 0; i < animeDetails.length(); i++) {
            JSONObject details = (JSONObject) animeDetails.get(i);

            // Construct details object with anime data and add to arraylist
            mAnimeDetails.add(new AnimeDetails(details.getString("cover"),
                    details.getString("status"), details.getString("date"), details.getString("type"),
                    details.getString("synopsis")));
        }

        return mAnimeDetails;
    }

    public class AnimeDetails{
        public String cover;
        public String status;
        public String date;
        public String type;
        public String synopsis;

        AnimeDetails(String cover, String status, String date, String type, String synopsis) {
            this.cover = cover;
            this.status = status;
            this.date = date;
            this.type = type;
            this.synopsis = synopsis;
        }
    }

    /**
     * Static, unlike the other holders, so it can be built without a JsonParser instance.
     */
    public static class Category {
        public String name;
        public String id;
        public String count;

        public Category(String name, String id, String count) {
            this.name = name;
            this.id = id;
            this.count = count;
        }
    }

    /**
     * All three fields are required, and count stays the text it was read as.
     */
    public ArrayList<Category> parseCategories(JSONArray cats) throws JSONException {
        ArrayList<Category> mCategories = new ArrayList<>();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = (JSONObject) cats.get(i);
            mCategories.add(new Category(cat.getString("name"), cat.getString("id"),
                    cat.getString("count")));
        }

        return mCategories;
    }
}
