/*
 * Builds a NavDrawerAdapter on eight groups, of which only Sort and Genre get children, and checks
 * the rows it inflates. For group rows it checks the separator and the indicator, with each row
 * reused as the next call's recycled view. For child rows it checks the count label and the
 * highlight colour. The selected genre comes from the static MainActivity.selectedFilter and the
 * selected sort from Prefs list order; both are set before rows are made.
 */
package net.quarania.android.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.quarania.android.MainActivity;
import net.quarania.android.R;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerAdapterTest {
    private Context ctx;
    private FrameLayout parent;
    private NavDrawerAdapter adapter;

    private static ArrayList<JsonParser.Category> cats(JsonParser.Category... c) {
        return new ArrayList<>(Arrays.asList(c));
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The blue theme matches the bluePrimaryDark colour expected below as the active text
        // colour.
        ctx.setTheme(R.style.Theme_QuaraNia_Blue);
        parent = new FrameLayout(ctx);
        List<String> groups = Arrays.asList("Sort", "Status", "Genre", "Subs", "_SEPARATOR",
                "Favorites", "Chat", "Settings");
        HashMap<String, ArrayList<JsonParser.Category>> children = new HashMap<>();
        // Every group first gets an empty child list, so groups without children are in the map
        // rather than absent.
        for (String g : groups) children.put(g, cats());
        // Sort items carry no id and no count.
        children.put("Sort", cats(new JsonParser.Category("Name", null, null),
                new JsonParser.Category("Date", null, null)));
        // Action has id 4 and count 12, Comedy id 7 and count 3.
        children.put("Genre", cats(new JsonParser.Category("Action", "4", "12"),
                new JsonParser.Category("Comedy", "7", "3")));
        adapter = new NavDrawerAdapter(ctx, R.layout.navdrawer_group, R.layout.navdrawer_item, groups, children);
    }

    @Test
    public void groupRowsShowSeparatorAndIndicator() {
        View row = null;
        // each row is handed on as the recycled view of the next
        for (int pos : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 0}) {
            // Position 4 is _SEPARATOR and must give a row with a separator; position 5 then gets
            // that row as convertView and must still come out as a normal group row.
            row = adapter.getGroupView(pos, false, row, parent);
            if (pos == 4) {
                assertNotNull(row.findViewById(R.id.separator));
                continue;
            }
            assertNull(row.findViewById(R.id.separator));
            // Groups 0 to 3 (Sort to Subs) show the indicator; Favorites, Chat and Settings hide
            // it.
            assertEquals("group " + pos, pos <= 3 ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.indicator).getVisibility());
        }
    }

    @Test
    public void childRowsShowCountAndSelection() {
        int active = ctx.getColor(R.color.bluePrimaryDark);
        int grey = ctx.getColor(R.color.greyPrimaryDark);
        // Selects genre id 7, Comedy.
        MainActivity.selectedFilter = "7";
        // List order 0 selects the first sort item, Name.
        Prefs.setListOrder(ctx, 0);

        // Action, id 4, is not selected, so it is grey and shows its count 12.
        View genre = adapter.getChildView(2, 0, false, null, parent);
        TextView count = genre.findViewById(R.id.catCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("12", count.getText().toString());
        assertEquals(grey, ((TextView) genre.findViewById(R.id.catName)).getCurrentTextColor());
        // Comedy, id 7, turns the active colour even though the Action row is reused as
        // convertView.
        genre = adapter.getChildView(2, 1, true, genre, parent);
        assertEquals(active, ((TextView) genre.findViewById(R.id.catName)).getCurrentTextColor());

        // Sort rows hide the count; Name at position 0 matches list order 0 and is active.
        View sort = adapter.getChildView(0, 0, false, genre, parent);
        assertEquals(View.GONE, sort.findViewById(R.id.catCount).getVisibility());
        assertEquals(active, ((TextView) sort.findViewById(R.id.catName)).getCurrentTextColor());
        // Date at position 1 stays grey even when passed as the last child.
        sort = adapter.getChildView(0, 1, true, null, parent);
        assertEquals(grey, ((TextView) sort.findViewById(R.id.catName)).getCurrentTextColor());
    }
}
