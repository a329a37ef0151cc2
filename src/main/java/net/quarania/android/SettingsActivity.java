/*
 * Gathers static helpers that read and write settings and build choice dialogs, together with the
 * activity that hosts the settings fragment. The helpers read the default shared preferences
 * directly or go through Prefs, and the dialogs write the chosen index back through Prefs.
 * verifyAccount asks the API for an account check and stores whether the reply body is exactly
 * VALID. The activity applies the saved theme before creating itself, and when an account comes
 * back under request code 1002, it opens the payment page for that account.
 */
package net.quarania.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

import net.quarania.android.utils.Prefs;

public class SettingsActivity extends AppCompatActivity {

    public static boolean isPlayerAllowed(Context context) {
        // Returns true for every context.
        return true;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Looks the package up by name; a missing package raises NameNotFoundException, which
            // becomes false.
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Dialog createQualityDialog(final Context context) {
        int position = Prefs.getVideoQuality(context);
        // The English subtitle setting swaps in a different label array, and the same stored index
        // selects the checked row in either array.
        int array = R.array.qualityArray;
        if (Prefs.getSubsLanguage(context).equals("en"))
            array = R.array.qualityEnArray;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_quality);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setSingleChoiceItems(array, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based row tapped, stored as the new quality before the dialog
                // closes.
                Prefs.setVideoQuality(context, which);
                dialog.dismiss();
            }
        });

        return AppUtils.showTintedDialog(builder, context);
    }

    public static Dialog createSortDialog(final Activity activity, final Context context) {
        final int position = Prefs.getListOrder(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_sort);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setSingleChoiceItems(R.array.orderArray, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the current order does nothing. A new order is saved, the pages are
                // refreshed, and the activity restarts with its own intent so the lists reload
                // sorted.
                if (position != which) {
                    Prefs.setListOrder(context, which);
                    MainActivity.refreshPages();
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
                dialog.dismiss();
            }
        });

        return AppUtils.showTintedDialog(builder, context);
    }

    public static void verifyAccount(final Context context) {
        HttpUrl.Builder postData = AppUtils.buildApiParams(context);
        // t=7 selects the account check on the same base API query used by the lists.
        postData.addQueryParameter("t", Integer.toString(7));
        Request request = new Request.Builder()
                .url(postData.build())
                .get()
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The flag is true only when the body is exactly VALID, so any other text,
                // including surrounding whitespace, stores false; a failed request leaves the flag
                // unchanged.
                Prefs.setProUpgrade(context, response.body().string().equals("VALID"));
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {}
        });
    }

    public static boolean isActionBarHidden(Context context) {
        // Defaults to true when the setting has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SETTING_APP_HIDE_ACTIONBAR", true);
    }

    public static int getInstalledVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int version = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored INSTALLED_VERSION wins; otherwise the current package versionCode is returned,
        // or 0 if the lookup threw.
        return preferences.getInt("INSTALLED_VERSION", version);
    }

    public static int getUpdateInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string and parsed here; the default is 720, and a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(preferences.getString("SETTING_UPDATE_INTERVAL", "720"));
    }

    public static boolean isVideoPlayerPreferred(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SETTING_VIDEO_PLAYER", false);
    }

    public static boolean isVideoArEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SETTING_VIDEO_AR", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the action bar and views are created with it.
        setTheme(Prefs.getThemeStyle(this, -1));
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.menu_settings);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    // The chosen account name is saved, then read back to append it as the account
                    // query parameter on the payment URL.
                    Prefs.setUserAccount(this, intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    Uri uri = Uri.parse(getString(R.string.payment_url)).buildUpon()
                            .appendQueryParameter("account", Prefs.getUserAccount(this)).build();
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.tintStatusBar(this);
    }
}
