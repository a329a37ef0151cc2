/*
 * Feeds JsonParser small JSONArrays written with single quotes and bare keys, which org.json
 * accepts. It checks that each parse method reads its keys into the result objects. It also checks
 * that parseAnimeSummaries leaves out watched anime only when ANIME_HIDE_VIEW is true.
 */
package net.quarania.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    private final JsonParser parser = new JsonParser();

    private static String ids(ArrayList<JsonParser.AnimeSummary> list) {
        StringBuilder sb = new StringBuilder();
        // Ids are joined by spaces and trim drops the trailing one, so an empty list gives an
        // empty string.
        for (JsonParser.AnimeSummary a : list) sb.append(a.id).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void watchedAnimeAreLeftOutOnlyWhenHideWatchedIsOn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONArray in = new JSONArray("[{id:'1',name:'A',cats:'c1',cover:'a.jpg'},"
                + "{id:'2',name:'B',cats:'c2',cover:'b.jpg'}]");
        // Anime 2 is marked watched, but with ANIME_HIDE_VIEW unset both still come back.
        Prefs.setAnimeViewed(ctx, "2", true);
        assertEquals("1 2", ids(parser.parseAnimeSummaries(ctx, in)));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("ANIME_HIDE_VIEW", true).commit();
        // The same array parsed again; with the preference on, id 2 is left out.
        ArrayList<JsonParser.AnimeSummary> out = parser.parseAnimeSummaries(ctx, in);
        assertEquals("1", ids(out));
        // The kept entry's other fields come from the name, cats and cover keys.
        assertEquals("A c1 a.jpg", out.get(0).name + " " + out.get(0).cats + " " + out.get(0).cover);
    }

    @Test
    public void parsersReadTheirKeys() throws Exception {
        ArrayList<JsonParser.EpisodeInfo> eps = parser.parseVideoItems(new JSONArray(
                "[{id:'e1',vk:'v1',drive:'d1',screen:'s1'},{id:'e2',vk:'v2',screen:'s2'}]"));
        assertEquals("e1 v1 d1 s1", eps.get(0).id + " " + eps.get(0).vk + " " + eps.get(0).drive + " " + eps.get(0).screen);
        // The second item has no drive key and gets an empty string.
        assertEquals("", eps.get(1).drive);

        JsonParser.Category cat = parser.parseCategories(
                new JSONArray("[{name:'Action',id:'4',count:'12'}]")).get(0);
        assertEquals("Action 4 12", cat.name + " " + cat.id + " " + cat.count);

        // Only the first element of the parsed list is checked.
        JsonParser.AnimeDetails det = parser.parseAnimeDetails(new JSONArray(
                "[{cover:'c.jpg',status:'Ongoing',date:'2001',type:'TV',synopsis:'Story'}]")).get(0);
        assertEquals("c.jpg Ongoing 2001 TV Story",
                det.cover + " " + det.status + " " + det.date + " " + det.type + " " + det.synopsis);
    }
}
