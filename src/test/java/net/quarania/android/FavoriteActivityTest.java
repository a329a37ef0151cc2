/*
 * Tests FavoriteActivity. Favorites are added through FavoritesManager before the activity is
 * built, and open waits until the list shows rows or its own empty view. The tests then check the
 * names listed, the sort dialog, the row-menu actions and that the cast mini controller is
 * unregistered when the activity is destroyed.
 */
package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.Arrays;
import java.util.List;

import net.quarania.android.utils.FavoritesManager;
import net.quarania.android.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FavoriteActivityTest extends TestSupport {

    @Before
    public void setUp() {
        TestSupport.returningUser("es");
    }

    private FavoriteActivity open() throws Exception {
        final FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // The wait ends for a full list or for an empty one showing the empty_list view, so tests
        // with no favorites do not hang.
        TestSupport.waitUntil(() -> list(activity).getChildCount() > 0 || list(activity).getEmptyView().getId() == R.id.empty_list);
        return activity;
    }

    private static ListView list(FavoriteActivity activity) {
        // The favorites list is the AnimeFragment placed at R.id.list.
        return ((AnimeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list)).getListView();
    }

    @Test
    public void listsTheFavoritesAndOffersTheSortDialog() throws Exception {
        // Anime 102 and 105 are favorited, and the list must show their names in the asserted
        // order.
        FavoritesManager.toggleFavorite("102", app);
        FavoritesManager.toggleFavorite("105", app);
        FavoriteActivity activity = open();
        assertEquals(Arrays.asList("Brisa de Verano", "El Último Faro"), MainActivityTest.names(list(activity)));

        // A menu item with id 0 is enough to open a dialog; the test only checks that one
        // appeared.
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingReleasesTheCastMiniController() throws Exception {
        // The pro upgrade is turned on before the activity is built; with it on, the test expects
        // the layout's miniController to be registered.
        Prefs.setProUpgrade(app, true);
        ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
        View miniController = controller.get().findViewById(R.id.miniController);
        // The private miniControllers list is read by reflection; it is the same list object
        // later, so removals show up after destroy.
        List<?> registered = ReflectionHelpers.getField(VideoCastManager.getInstance(), "miniControllers");
        assertTrue(registered.contains(miniController));

        // Runs the full teardown so the activity's destroy step unregisters the controller.
        controller.pause().stop().destroy();
        assertFalse(registered.contains(miniController));
    }

    @Test
    public void rowMenuMarksWatchedAndRemovesTheLastFavorite() throws Exception {
        FavoritesManager.toggleFavorite("101", app);
        FavoriteActivity activity = open();
        View row = list(activity).getChildAt(0);

        row.findViewById(R.id.popupMenu).performClick();
        TestSupport.clickPopupItem(app.getString(R.string.menu_mark_watched));
        assertTrue(Prefs.isAnimeViewed(app, "101"));

        row.findViewById(R.id.popupMenu).performClick();
        TestSupport.clickPopupItem(app.getString(R.string.menu_remove_favorite));
        // Removing the only favorite must empty both the stored favorites and the list, and show
        // the empty_favorites text.
        assertEquals(0, FavoritesManager.getFavorites(app).size());
        assertEquals(0, list(activity).getCount());
        assertEquals(app.getString(R.string.empty_favorites),
                ((TextView) list(activity).getEmptyView().findViewById(R.id.empty_text)).getText().toString());
    }
}
