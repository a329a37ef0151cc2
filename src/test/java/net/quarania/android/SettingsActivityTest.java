/*
 * Robolectric tests of SettingsActivity and the start-up account check. JUnit runs the inherited
 * startServer before setUp, so each test gets a fresh StandInServer and cleared statics, then
 * English settings. Tests reach the preferences through the fragment in the window's content view,
 * click them, and check dialogs, stored prefs, the cache folder and started activities.
 */
package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;

import net.quarania.android.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends TestSupport {

    @Before
    public void setUp() {
        // Stores FIRST_TIME false, theme 5 and subtitle language en; the two-item quality list
        // below relies on English.
        TestSupport.returningUser("en");
    }

    private PreferenceFragmentCompat open(SettingsActivity activity) {
        // Expects the settings fragment to sit directly in the window content view; the cast fails
        // if another fragment is there.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsVersionPicksQualityAndDeletesCache() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = open(activity);
        // The summary is the version name followed by a build label in parentheses.
        assertEquals("1.0 (PRO-FREE)", settings.findPreference("appVersion").getSummary().toString());

        settings.findPreference("VIDEO_QUALITY").performClick();
        AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
        // English offers the main and the alternate server
        assertEquals(2, quality.getListView().getCount());
        // Picking the first item must be stored as quality 0.
        shadowOf(quality).clickOnItem(0);
        assertEquals(0, Prefs.getVideoQuality(app));

        // The file sits in a subfolder of the cache, so deleteCache has to clear nested contents,
        // not only top-level files.
        File cached = new File(app.getCacheDir(), "11/response");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        settings.findPreference("deleteCache").performClick();
        assertFalse(cached.exists());
    }

    @Test
    public void proUpgradePicksAnAccountThenOpensThePaymentPage() throws Exception {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Makes a package named com.google.android.gms appear installed before the activity
        // starts, the state this test needs for the upgrade click to start the account chooser.
        shadowOf(app.getPackageManager()).installPackage(services);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        open(activity).findPreference("proUpgrade").performClick();
        // 1002 is the request code of the account chooser; the onActivityResult call below answers
        // that same code.
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Calls onActivityResult directly with the account name, as the chooser would.
        activity.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@example.com"));
        // The @ of the account is percent-encoded as %40 in the payment URL's query.
        assertEquals("http://127.0.0.1:8765/payment?account=ana%40example.com",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void accountCheckAtStartRefusesAStoredUpgrade() throws Exception {
        // A stored account together with a stored upgrade flag; MainActivity's start-up check is
        // expected to clear the flag.
        Prefs.setUserAccount(app, "ana@example.com");
        Prefs.setProUpgrade(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check answers on another thread, so the flag is polled for up to 15 seconds.
        TestSupport.waitUntil(() -> !Prefs.isProUpgrade(app));
    }
}
