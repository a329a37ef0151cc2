/*
 * Checks AnimeSummaryAdapter's filter on three summaries. A query matches, ignoring case, at the
 * start of the name or of any word in it. An empty query brings back all items. The helper filter
 * runs one query, waits for the completion callback, and returns the shown names joined by |.
 */
package net.quarania.android.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.quarania.android.R;
import net.quarania.android.TestSupport;
import net.quarania.android.utils.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimeSummaryAdapterTest {
    private AnimeSummaryAdapter adapter;

    /**
     * Filtering ends asynchronously and reports through the main looper, so the listener's flag is
     * polled with waitUntil instead of read at once.
     */
    private String filter(String query) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done.set(true);
            }
        });
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The bar goes only between names, so an empty result gives an empty string.
            names.append(names.length() > 0 ? "|" : "").append(adapter.getAnimeAt(i).name);
        }
        return names.toString();
    }

    @Test
    public void filterMatchesPrefixOfNameOrWordIgnoringCase() throws Exception {
        JsonParser parser = new JsonParser();
        ArrayList<JsonParser.AnimeSummary> items = new ArrayList<>();
        for (String name : new String[]{"Naruto Shippuden", "One Piece", "Shingeki no Kyojin"}) {
            items.add(parser.new AnimeSummary(name, name, "", ""));
        }
        adapter = new AnimeSummaryAdapter(RuntimeEnvironment.getApplication(), R.layout.anime_item, items, null);

        assertEquals("Naruto Shippuden", filter("NAR"));
        // shi matches the start of the word Shippuden and the start of the name Shingeki, giving
        // two hits in list order.
        assertEquals("Naruto Shippuden|Shingeki no Kyojin", filter("shi"));
        // The whole query, space included, must match from a start, as one pi does for One Piece.
        assertEquals("One Piece", filter("one pi"));
        // iece lies inside a word, not at its start, so nothing matches and the count drops to 0.
        assertEquals("", filter("iece"));
        assertEquals(0, adapter.getCount());
        assertEquals("Naruto Shippuden|One Piece|Shingeki no Kyojin", filter(""));
    }
}
