/*
 * Keeps favorite anime IDs in the default SharedPreferences as one comma-joined string. The key is
 * FAV_LIST with the language prefix in front, so each language keeps its own list. Reads split the
 * string on commas. Writes reload the list, add or remove one ID, and rebuild the string without
 * duplicates. Every public and write path first fills the static prefs cache if it is empty.
 */
package net.quarania.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.quarania.android.R;

/**
 * Simple class to manage favorite series.
 */
public class FavoritesManager {

    /**
     * Cached from the first context that reaches any method; contexts passed later only feed the
     * language prefix.
     */
    private static SharedPreferences prefs;

    public static java.util.List<String> getFavorites(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        // A missing key yields the empty default, which tokenizes to an empty list.
        String favList = prefs.getString(Prefs.getLanguagePrefix(ctx) + "FAV_LIST", "");
        // StringTokenizer skips empty tokens, so ",a,,b" gives [a, b].
        StringTokenizer stringToken = new StringTokenizer(favList, ",");
        java.util.List<String> favArray = new ArrayList<>();
        while(stringToken.hasMoreTokens()){
            favArray.add(stringToken.nextToken());
        }

        return favArray;
    }

    /**
     * Toggle favorite status by adding or removing from favorites.
     * @param animeId    Anime id
     * @param ctx        Activity where method is called
     */
    public static void toggleFavorite(String animeId, Context ctx) {
        // The current state is read first, so the same call adds an absent ID or removes a present
        // one, and the toast reports which.
        if (!isFavorite(animeId, ctx)) {
            addFavorite(animeId, ctx);
            Toast.makeText(ctx, R.string.added_favorite, Toast.LENGTH_SHORT).show();
        } else {
            removeFavorite(animeId, ctx);
            Toast.makeText(ctx, R.string.removed_favorite, Toast.LENGTH_SHORT).show();
        }
    }

    private static void addFavorite(String animeId, Context ctx) {
        updateFavorites(animeId, ctx, 1);
    }

    private static void removeFavorite(String animeId, Context ctx) {
        updateFavorites(animeId, ctx, 0);
    }

    /**
     * Check whether or not an anime is favorite (marked as favorite previously).
     * @param animeId    Anime id
     * @param ctx        Activity where method is called
     * @return True if anime is favorite
     */
    public static boolean isFavorite(String animeId, Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        String storedFav = prefs.getString(Prefs.getLanguagePrefix(ctx) + "FAV_LIST", "");
        return parseFavoriteList(storedFav).contains(animeId);
    }

    private static java.util.List<String> loadFavoriteList(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        String favList = prefs.getString(Prefs.getLanguagePrefix(ctx) + "FAV_LIST", "");
        return parseFavoriteList(favList);
    }

    /**
     * The list is reread from storage inside this call, so the change applies to the latest stored
     * value.
     */
    private static void updateFavorites(String animeId, Context ctx, int favorite) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        SharedPreferences.Editor editor = prefs.edit();
        java.util.List<String> favorites = loadFavoriteList(ctx);
        String favoritesString = buildFavoriteString(favorites, animeId, favorite);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an isFavorite call right after sees the change.
        editor.putString(Prefs.getLanguagePrefix(ctx) + "FAV_LIST", favoritesString).apply();
    }

    private static java.util.List<String> parseFavoriteList(String favList) {
        StringTokenizer stringToken = new StringTokenizer(favList, ",");
        java.util.List<String> favArray = new ArrayList<>();
        while(stringToken.hasMoreTokens()){
            favArray.add(stringToken.nextToken());
        }

        return favArray;
    }

    private static String buildFavoriteString(java.util.List<String> favList, String animeId,
                                              int mode) {
        StringBuilder favStr = new StringBuilder();

        // Mode 0 removes only the first occurrence, because List.remove(Object) does; mode 1
        // appends. Any other mode leaves the list unchanged but still rebuilds the string.
        switch (mode) {
        case 0:
            // Remove anime from favorites
            favList.remove(animeId);
            break;
        case 1:
            // Add anime to favorites
            favList.add(animeId);
            break;
        }

        // Duplicates are dropped while joining, keeping first-seen order: [a, b, a] becomes "a,b".
        // Because every write goes through here, adding an ID that is already stored still leaves
        // it stored once.
        boolean firstElement = true;
        java.util.List<String> addedIds = new ArrayList<>();
        for (String id : favList) {
            if (!addedIds.contains(id)) {
                addedIds.add(id);
                if (firstElement) {
                    firstElement = false;
                } else {
                    favStr.append(",");
                }

                favStr.append(id);
            }
        }
        return favStr.toString();
    }
}
