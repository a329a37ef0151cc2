/*
 * Tests Prefs against the app's default shared preferences. Watched chapters and saved video
 * positions are kept per subtitle language. The stored video quality is read back capped at 1 for
 * English. getThemeStyle maps theme numbers to styles and uses the stored APP_THEME when given -1.
 */
package net.quarania.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import net.quarania.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void watchedChaptersAndPositionsArePerLanguage() {
        Prefs.setSubsLanguage(ctx, "es");
        Prefs.setChapterViewed(ctx, "7", true);
        // Chapter 7's position 1234 is stored under Spanish.
        Prefs.setVideoPosition(ctx, "7", 1234);

        Prefs.setSubsLanguage(ctx, "en");
        assertFalse(Prefs.isChapterViewed(ctx, "7"));
        // Under English the same chapter reads as not viewed and at position 0.
        assertEquals(0, Prefs.getVideoPosition(ctx, "7"));
        // Writing 55 under English must leave the Spanish value alone, checked below as 1234.
        Prefs.setVideoPosition(ctx, "7", 55);

        Prefs.setSubsLanguage(ctx, "es");
        assertTrue(Prefs.isChapterViewed(ctx, "7"));
        assertEquals(1234, Prefs.getVideoPosition(ctx, "7"));
    }

    @Test
    public void videoQualityIsCappedForEnglishOnly() {
        Prefs.setVideoQuality(ctx, 2);
        Prefs.setSubsLanguage(ctx, "en");
        // Stored 2 reads as 1 under English, yet the stored value stays 2, as the Spanish read
        // shows.
        assertEquals(1, Prefs.getVideoQuality(ctx));
        Prefs.setSubsLanguage(ctx, "es");
        assertEquals(2, Prefs.getVideoQuality(ctx));
    }

    @Test
    public void themeStyleFallsToBlueForFiveAndUnset() {
        assertEquals(R.style.Theme_QuaraNia_Blue, Prefs.getThemeStyle(ctx, 5));
        // -1 with no APP_THEME stored falls to Blue, the same as 5.
        assertEquals(R.style.Theme_QuaraNia_Blue, Prefs.getThemeStyle(ctx, -1));
        assertEquals(R.style.Theme_QuaraNia_Indigo, Prefs.getThemeStyle(ctx, 4));
        assertEquals(R.style.Theme_QuaraNia_LightBlue, Prefs.getThemeStyle(ctx, 6));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("APP_THEME", 0).commit();
        // With APP_THEME 0 stored, -1 reads it and gives Red.
        assertEquals(R.style.Theme_QuaraNia_Red, Prefs.getThemeStyle(ctx, -1));
    }
}
