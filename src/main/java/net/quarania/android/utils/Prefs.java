/*
 * Stores and reads app settings and per-item viewing state in the default SharedPreferences, with
 * each accessor fetching the store from a Context and writing with apply(). Keys for viewed
 * chapters, viewed anime, the last update time and video positions get a prefix from
 * getLanguagePrefix, so changing the subtitle language switches to a separate set of those
 * records. Theme handling chains getAppTheme, getThemeStyle and resolveThemeAttribute to turn a
 * stored index into a style and then into a resource id. createThemePickerDialog shows all
 * eighteen indices in a grid, saves the one picked and starts the app's launch activity again.
 */
package net.quarania.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.quarania.android.AppUtils;
import net.quarania.android.R;
import net.quarania.android.adapters.ThemeAdapter;

public class Prefs {
    /**
     * Only "en" gets the "EN_" prefix and every other language uses bare keys, so with "en"
     * chapter "42" is stored under "EN_CHAPTER_VIEW_42" and with "es" under "CHAPTER_VIEW_42".
     */
    static String getLanguagePrefix(Context context) {
        return (getSubsLanguage(context).equals("en") ? "EN_" : "");
    }

    /**
     * Returns true until clearFirstTime has stored false under the same key.
     */
    public static boolean isFirstTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FIRST_TIME", true);
    }

    public static void clearFirstTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRST_TIME", false).apply();
    }

    public static boolean isProUpgrade(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRO_UPGRADE", false);
    }

    public static void setProUpgrade(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PRO_UPGRADE", value).apply();
    }

    public static void setVideoPlayerSetting(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SETTING_VIDEO_PLAYER", value).apply();
    }

    public static int getListOrder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("LIST_ORDER", 1);
    }

    public static void setListOrder(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LIST_ORDER", value).apply();
    }

    public static int getListStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("LIST_STATUS", 0);
    }

    public static void setListStatus(Context context, int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LIST_STATUS", status).apply();
    }

    /**
     * Defaults to "en", so a fresh install uses the "EN_" key prefix and the quality cap in
     * getVideoQuality.
     */
    public static String getSubsLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SUBS_LANGUAGE", "en");
    }

    /**
     * "es" maps to 0, and any other value, including the "en" default, maps to 1.
     */
    public static int getLanguageIndex(Context context) {
        return (getSubsLanguage(context).equals("es") ? 0 : 1);
    }

    public static void setSubsLanguage(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SUBS_LANGUAGE", language).apply();
    }

    public static int getVideoQuality(Context context) {
        // Quality is kept as a string and parsed here, so a stored value that is not a decimal
        // integer makes Integer.parseInt throw NumberFormatException; setVideoQuality writes it
        // with Integer.toString to keep that form.
        int quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("VIDEO_QUALITY", "1"));
        // For example, a stored "3" returns 3 for "es" but 1 for "en"; the cap changes only the
        // returned value, and the stored string stays "3".
        if (getSubsLanguage(context).equals("en") && quality > 1) {
            quality = 1; // Capped at 1 when the subtitle language is English
        }
        return quality;
    }

    public static void setVideoQuality(Context context, int quality) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("VIDEO_QUALITY", Integer.toString(quality)).apply();
    }

    public static boolean isAppNotificationsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("APP_NOTIFICATIONS", true);
    }

    static boolean isBootNotificationsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BOOT_NOTIFICATIONS", true);
    }

    static boolean isExternalCacheEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EXTERNAL_CACHE", true);
    }

    public static boolean isChapterViewEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SETTING_CHAPTER_VIEW", true);
    }

    public static boolean isVideoCastEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("VIDEO_CAST", true);
    }

    public static boolean isEpisodeSortEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EPISODE_SORT", false);
    }

    public static int resolveThemeAttribute(Context context, int attr) {
        // Passing -1 makes getThemeStyle use the saved theme, so the attribute is resolved against
        // that style rather than the context's current theme. getResourceId yields 0 when the
        // style does not define attr, and recycle hands the TypedArray back after the single read.
        TypedArray ta = context.obtainStyledAttributes(getThemeStyle(context, -1), new int[]{attr});
        int res = ta.getResourceId(0, 0);
        ta.recycle();
        return res;
    }

    /**
     * A theme of -1 means "use the saved preference"; because getAppTheme also defaults to -1 when
     * nothing is stored, an unset preference reaches the default branch.
     */
    public static int getThemeStyle(Context context, int theme) {
        int style;
        if (theme == -1)
            theme = getAppTheme(context);

        switch (theme) {
            case 0: style = R.style.Theme_QuaraNia_Red; break;
            case 1: style = R.style.Theme_QuaraNia_Pink; break;
            case 2: style = R.style.Theme_QuaraNia_Purple; break;
            case 3: style = R.style.Theme_QuaraNia_DeepPurple; break;
            case 4: style = R.style.Theme_QuaraNia_Indigo; break;
            case 6: style = R.style.Theme_QuaraNia_LightBlue; break;
            case 7: style = R.style.Theme_QuaraNia_Cyan; break;
            case 8: style = R.style.Theme_QuaraNia_Teal; break;
            case 9: style = R.style.Theme_QuaraNia_Green; break;
            case 10: style = R.style.Theme_QuaraNia_LightGreen; break;
            case 11: style = R.style.Theme_QuaraNia_Lime; break;
            case 12: style = R.style.Theme_QuaraNia_Yellow; break;
            case 13: style = R.style.Theme_QuaraNia_Amber; break;
            case 14: style = R.style.Theme_QuaraNia_Orange; break;
            case 15: style = R.style.Theme_QuaraNia_DeepOrange; break;
            case 16: style = R.style.Theme_QuaraNia_Brown; break;
            case 17: style = R.style.Theme_QuaraNia_BlueGrey; break;
            // Any index not listed above, including 5, -1 and values above 17, maps to the Blue
            // style.
            default: style = R.style.Theme_QuaraNia_Blue; break;
        }
        return style;
    }

    /**
     * Only the picker's click listener calls this, passing the grid position as the theme index.
     */
    private static void setAppTheme(Context context, int theme) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("APP_THEME", theme).apply();
    }

    public static int getAppTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("APP_THEME", -1);
    }

    public static String getUserAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ACCOUNT", "");
    }

    public static void setUserAccount(Context context, String user) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_ACCOUNT", user).apply();
    }

    static boolean isAnimeHideViewEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ANIME_HIDE_VIEW", false);
    }

    /**
     * The key depends on the current subtitle language through getLanguagePrefix, so a chapter
     * marked while on "en" reads as unviewed, false, after switching to another language.
     */
    public static boolean isChapterViewed(Context context, String chapterId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getLanguagePrefix(context) + "CHAPTER_VIEW_" + chapterId, false);
    }

    public static void setChapterViewed(Context context, String chapterId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getLanguagePrefix(context) + "CHAPTER_VIEW_" + chapterId, value).apply();
    }

    public static boolean isAnimeViewed(Context context, String animeId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getLanguagePrefix(context) + "ANIME_VIEW_" + animeId, false);
    }

    public static void setAnimeViewed(Context context, String animeId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getLanguagePrefix(context) + "ANIME_VIEW_" + animeId, value).apply();
    }

    public static long getLastUpdate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(getLanguagePrefix(context) + "LAST_UPDATE", 0L);
    }

    public static void updateLastUpdateTime(Context context) {
        // Stored in whole seconds since the epoch, not milliseconds; getLastUpdate returns 0 when
        // nothing has been recorded under the current language prefix.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(getLanguagePrefix(context) + "LAST_UPDATE", System.currentTimeMillis() / 1000L).apply();
    }

    public static int getVideoPosition(Context context, String videoId) {
        // Returns 0 when no position has been saved for this video under the current language
        // prefix, so playback data kept for one language is not seen from the other.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getLanguagePrefix(context) + "VIDEO_POSITION_" + videoId, 0);
    }

    public static void setVideoPosition(Context context, String videoId, int position) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getLanguagePrefix(context) + "VIDEO_POSITION_" + videoId, position).apply();
    }

    public static Dialog createThemePickerDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        GridView gridview = new GridView(context);
        // density converts dp to pixels: at a density of 2.0 the 16dp sides become 32px and the
        // 8dp bottom becomes 16px, with the int cast dropping any fraction.
        float scale = context.getResources().getDisplayMetrics().density;
        gridview.setPadding((int)(16*scale), (int)(16*scale), (int)(16*scale), (int)(8*scale));
        List<Integer> themes = new ArrayList<>();
        // Indices 0 through 17 are added in order, so a grid position equals the index given to
        // getThemeStyle; position 5 has no case of its own and shows the Blue default style.
        for (int i=0; i<18; i++)
            themes.add(getThemeStyle(context, i));

        gridview.setAdapter(new ThemeAdapter(context, themes));
        gridview.setNumColumns(3);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves the position as the theme index, then starts the app's launch activity
                // with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above it when it is
                // already in the task.
                setAppTheme(context, position);
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        builder.setView(gridview);
        builder.setTitle(R.string.menu_theme);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling only closes the dialog; the stored theme stays as it was.
                dialog.cancel();
            }
        });

        return AppUtils.showTintedDialog(builder, context);
    }
}
