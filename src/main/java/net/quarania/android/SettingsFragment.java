/*
 * Builds the settings screen from R.xml.preferences and wires each preference to its side effect:
 * starting or stopping NotificationService, opening quality and theme dialogs, relaunching the
 * app, clearing the cache, and starting the Google account picker for the pro upgrade. Google Play
 * Services availability is checked once in onCreate, and the cast and upgrade entries are disabled
 * when it is missing. The version entry's summary combines the installed version name with a
 * colored pro status label. Dialogs opened from clicks are kept in fields so onPause can dismiss
 * them.
 */
package net.quarania.android;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService;

import net.quarania.android.utils.CacheUtils;
import net.quarania.android.utils.Prefs;

public class SettingsFragment extends PreferenceFragmentCompat {
    Preference qualityPref;
    Preference playerPref;
    Preference arPref;
    Preference castPref;
    Preference notificationsPref;
    Preference bootPref;
    Preference updateIntervalPref;
    Preference proUpgradePref;
    Preference themePref;
    Preference hideActionbarPref;
    Preference deleteCachePref;
    Preference versionPref;

    /**
     * Update interval in whole hours, derived in onCreate from the stored minutes.
     */
    int updateIntervalHours;

    /**
     * Set only when the matching preference is clicked, so both may stay null until then.
     */
    Dialog qualityDialog;
    Dialog themeDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity context captured by every listener below.
        final Context context = getActivity();

        final int availability = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result code other than SUCCESS counts as unavailable.
        final boolean playServicesAvailable = availability == ConnectionResult.SUCCESS;

        // These lookups need the preferences already loaded, which super.onCreate does through
        // onCreatePreferences; every key must exist in the XML or the listener calls below throw.
        qualityPref = findPreference("VIDEO_QUALITY");
        playerPref = findPreference("SETTING_VIDEO_PLAYER");
        arPref = findPreference("SETTING_VIDEO_AR");
        castPref = findPreference("VIDEO_CAST");
        notificationsPref = findPreference("APP_NOTIFICATIONS");
        bootPref = findPreference("NOTIFICATIONS_BOOT");
        updateIntervalPref = findPreference("SETTING_UPDATE_INTERVAL");
        proUpgradePref = findPreference("proUpgrade");
        themePref = findPreference("APP_THEME");
        hideActionbarPref = findPreference("SETTING_APP_HIDE_ACTIONBAR");
        deleteCachePref = findPreference("deleteCache");
        versionPref = findPreference("appVersion");

        // Shown as the version text if the package lookup throws.
        String appVersion = "NULL";
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        qualityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                qualityDialog = SettingsActivity.createQualityDialog(context);
                return true;
            }
        });

        themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                themeDialog = Prefs.createThemePickerDialog(context);
                return true;
            }
        });

        notificationsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the stored setting at click time and starts or stops the service to match
                // it.
                if(Prefs.isAppNotificationsEnabled(context)) {
                    getActivity().startService(new Intent(context, NotificationService.class));
                } else {
                    getActivity().stopService(new Intent(context, NotificationService.class));
                }

                return true;
            }
        });


        hideActionbarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Relaunches the package's launch activity with CLEAR_TOP, so the screen is
                // rebuilt with the new action bar setting.
                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            }
        });

        String color;
        int colorInt;

        // The label and its color are chosen here and applied to the version summary at the end of
        // onCreate.
        if(Prefs.isProUpgrade(context)) {
            color = "(PRO-PAID)";
            colorInt = Color.BLUE;

            proUpgradePref.setEnabled(false);
            proUpgradePref.setSelectable(false);
        }else {
            color = "(PRO-FREE)";
            colorInt = Color.GREEN;

            if(playServicesAvailable) {

                proUpgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String userAccount = Prefs.getUserAccount(context);

                        // An empty stored account passes null, so nothing is preselected; only
                        // Google accounts are offered, and the picker is always shown.
                        final Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(userAccount.isEmpty() ? null : new Account(userAccount, "com.google"),
                                null, new String[]{"com.google"}, true, null, null, null, null);

                        // Started from the activity, so the chosen account comes back to the
                        // activity's onActivityResult with request code 1002, not to this
                        // fragment.
                        getActivity().startActivityForResult(intent, 1002);
                        return true;
                    }
                });

            }else{
                proUpgradePref.setEnabled(false);
                proUpgradePref.setSelectable(false);
                proUpgradePref.setSummary(R.string.req_playservices);
            }
        }

        if(!playServicesAvailable) {
            castPref.setEnabled(false);
            castPref.setSelectable(false);
            castPref.setSummary(R.string.req_playservices);
        }

        // The listener is attached even when the entry is disabled. Turning cast off stops the
        // cast notification service; returning true lets the new value be stored.
        castPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if(!(boolean) o) {
                    getActivity().stopService(new Intent(context, VideoCastNotificationService.class));
                }
                return true;
            }
        });

        // The stored interval is in minutes and integer division gives hours: 180 becomes 3,
        // and 90 becomes 1.
        updateIntervalHours = SettingsActivity.getUpdateInterval(context) / 60;
        // getQuantityString takes the hour count twice: once to pick the plural form and once as
        // the format argument.
        updateIntervalPref.setSummary(getResources().getQuantityString(R.plurals.update_interval,
                updateIntervalHours, updateIntervalHours));

        updateIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value is a numeric string in minutes. Non-numeric text throws
                // NumberFormatException here.
                updateIntervalPref.setSummary(getResources().getQuantityString(R.plurals.update_interval,
                        Integer.valueOf((String) o) / 60, Integer.valueOf((String) o) / 60));

                // Stop then start restarts the service; this runs before the new value is
                // persisted, since the listener's true return is what lets it be saved.
                getActivity().stopService(new Intent(context, NotificationService.class));
                getActivity().startService(new Intent(context, NotificationService.class));

                return true;
            }
        });

        deleteCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CacheUtils.clearCache(context);
                Toast.makeText(context, getText(R.string.cache_deleted), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Spannable summaryColor = new SpannableString(appVersion + " " + color);
        // The span starts after the version and the space, so only the label is colored: with the
        // fallback, "NULL (PRO-FREE)" has length 15 and the span covers 5 to 15.
        summaryColor.setSpan(new ForegroundColorSpan(colorInt),
                appVersion.length()+1, summaryColor.length(), 0);

        versionPref.setSummary(summaryColor);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps an open dialog from outliving the paused screen; a dialog never
        // opened is null and skipped.
        if (qualityDialog != null && qualityDialog.isShowing()) qualityDialog.dismiss();
        if (themeDialog != null && themeDialog.isShowing()) themeDialog.dismiss();
    }
}
