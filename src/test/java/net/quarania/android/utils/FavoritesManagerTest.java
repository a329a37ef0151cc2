/*
 * Tests FavoritesManager's static favorites list against the app's default shared preferences.
 * Toggling adds and then removes an id. Duplicates stored by hand are dropped on the next write.
 * Each subtitle language keeps its own list key through Prefs.getLanguagePrefix.
 */
package net.quarania.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    private Context ctx;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        // FavoritesManager caches the preferences of the first application it saw.
        ReflectionHelpers.setStaticField(FavoritesManager.class, "prefs", null);
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Test
    public void toggleAddsThenRemovesWithoutDuplicates() {
        // toggleFavorite adds an id that is absent and removes one that is present.
        FavoritesManager.toggleFavorite("10", ctx);
        FavoritesManager.toggleFavorite("20", ctx);
        assertTrue(FavoritesManager.isFavorite("10", ctx));
        FavoritesManager.toggleFavorite("10", ctx);
        assertFalse(FavoritesManager.isFavorite("10", ctx));
        assertEquals(Collections.singletonList("20"), FavoritesManager.getFavorites(ctx));

        // A list with a duplicate is written straight under the English key; after toggling 7 the
        // saved string is 5,6,7, with 5 kept once, order kept and 7 appended.
        sp.edit().putString("EN_FAV_LIST", "5,5,6").commit();
        FavoritesManager.toggleFavorite("7", ctx);
        assertEquals("5,6,7", sp.getString("EN_FAV_LIST", null));
    }

    @Test
    public void favoritesAreKeptPerLanguage() {
        // The default language gives the EN_ prefix, so this favorite is stored under EN_FAV_LIST.
        assertEquals("EN_", Prefs.getLanguagePrefix(ctx));
        FavoritesManager.toggleFavorite("10", ctx);

        Prefs.setSubsLanguage(ctx, "fr");
        // French and Spanish both give an empty prefix, so they share the plain FAV_LIST key.
        assertEquals("", Prefs.getLanguagePrefix(ctx));
        Prefs.setSubsLanguage(ctx, "es");
        assertEquals("", Prefs.getLanguagePrefix(ctx));
        assertFalse(FavoritesManager.isFavorite("10", ctx));
        FavoritesManager.toggleFavorite("30", ctx);
        assertEquals("30", sp.getString("FAV_LIST", null));

        Prefs.setSubsLanguage(ctx, "en");
        // Back in English, EN_FAV_LIST is read again: 10 is still there and 30, stored under
        // FAV_LIST, is not.
        assertEquals(Arrays.asList("10"), FavoritesManager.getFavorites(ctx));
    }
}
