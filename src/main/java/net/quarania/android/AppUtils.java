/*
 * Static helpers shared by the app's screens: they swap a loading indicator for an empty view,
 * attach a banner ad listener and a scroll listener that hides the action bar, send screens and
 * events to an analytics tracker, color refresh spinners, dialogs and system bars from the theme,
 * check connectivity, and build the query string for API requests. The only shared state is the
 * static adsLoaded flag. The banner listener in attachListBehaviors writes it, and the scroll
 * listener reads it, so a hidden banner comes back only after a successful load. buildApiParams
 * reads preferences, package metadata and the device id on every call and returns a builder that
 * the caller can extend.
 */
package net.quarania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.HttpUrl;

import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.security.MessageDigest;

import net.quarania.android.utils.Prefs;

public class AppUtils {
    /**
     * Hides the view with id progress and makes the view with id empty the list's empty view. A
     * text resource id of 0 leaves the current empty_text as it is. All three ids are looked up
     * inside fragment, so they must belong to that layout.
     */
    static void showEmptyState(View fragment, ListView lv, int progress, int empty, int text) {
        fragment.findViewById(progress).setVisibility(View.GONE);
        if (text != 0) {
            TextView emptyText = (TextView) fragment.findViewById(R.id.empty_text);
            emptyText.setText(text);
        }
        lv.setEmptyView(fragment.findViewById(empty));
    }

    /**
     * String variant of showEmptyState: the literal "0" plays the part of the 0 resource id and
     * keeps the existing text.
     */
    static void showEmptyMessage(View fragment, ListView lv, int progress, int empty, String text) {
        fragment.findViewById(progress).setVisibility(View.GONE);
        if (!text.equals("0")) {
            TextView emptyText = (TextView) fragment.findViewById(R.id.empty_text);
            emptyText.setText(text);
        }
        lv.setEmptyView(fragment.findViewById(empty));
    }

    /**
     * Static, so every list wired through attachListBehaviors shares it. A banner load sets it
     * true and a failure sets it false. It starts false, so a banner that never loaded is not
     * shown again on upward scroll.
     */
    private static boolean adsLoaded = false;

    /**
     * Does two independent setups. A banner listener is added when an ad view is given and there
     * is no pro upgrade. A scroll listener is added only when the setting to hide the action bar
     * is on. A non-null ad must be a MoPubView for the cast below.
     */
    static void attachListBehaviors(ListView lv, final ActionBar ab, final View ad, final Context context) {

        if (ad != null && !Prefs.isProUpgrade(context)) {
            MoPubView adMopub = (MoPubView) ad;
            MoPubView.BannerAdListener banListener = adMopub.getBannerAdListener();
            // Reusing an existing listener means repeated calls for the same banner do not replace
            // it.
            if (banListener == null) {
                banListener = new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        banner.setVisibility(View.VISIBLE);
                        adsLoaded = true;
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        banner.setVisibility(View.GONE);
                        adsLoaded = false;
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                    }
                };
                adMopub.setBannerAdListener(banListener);
            }
        }

        if (SettingsActivity.isActionBarHidden(context)) {
            // hide the action bar and banner when scrolling down, show them again when scrolling up
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Per-listener state: the first visible row seen on the previous callback, and the
                // number of callbacks since the last hide or show, which acts as a debounce.
                int lastFirstVisible = 0;
                int scrollCount = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Counted on every callback, even when the first visible row did not change,
                    // so more than ten callbacks of any kind must pass between toggles.
                    scrollCount++;
                    // Hides only when moving down, past row 1, after more than 10 callbacks, and
                    // while the bar is showing. For example, rows 2 then 3 with scrollCount at 11
                    // hide the banner and the bar and reset the count.
                    if (lastFirstVisible < firstVisibleItem && firstVisibleItem > 1 && scrollCount > 10 && ab != null && ab.isShowing()) {
                        if (ad != null && !Prefs.isProUpgrade(context)) {
                            ad.setVisibility(View.GONE);
                        }
                        ab.hide();
                        scrollCount = 0;
                    }
                    // Upward scrolling has no row threshold, so the bar can reappear anywhere in
                    // the list. The banner returns only if its last load succeeded.
                    if (lastFirstVisible > firstVisibleItem && scrollCount > 10 && ab != null && !ab.isShowing()) {
                        ab.show();
                        if (ad != null && !Prefs.isProUpgrade(context) && adsLoaded) {
                            ad.setVisibility(View.VISIBLE);
                        }
                        scrollCount = 0;
                    }
                    // Updated after both checks, so each comparison uses the row from the previous
                    // callback.
                    lastFirstVisible = firstVisibleItem;
                }
            });
        }
    }

    /**
     * app must implement GetAnalitycs for the cast. When it has no tracker, nothing is sent. The
     * screen name set here stays on the tracker for the hits that follow.
     */
    public static void sendScreenView(String title, Application app) {
        GetAnalitycs application = (GetAnalitycs) app;
        Tracker mTracker = application.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(title);
            mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Uses the same tracker lookup as sendScreenView and sends one event hit built from the four
     * fields.
     */
    public static void sendEvent(String category, String action, String label, long value, Application app) {
        GetAnalitycs application = (GetAnalitycs) app;
        Tracker mTracker = application.getTracker();
        if (mTracker != null) {
            mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }


    static void setupSwipeRefresh(SwipeRefreshLayout swipeLayout, SwipeRefreshLayout.OnRefreshListener listener, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 136 dp to pixels. At density 2.0, for example, the spinner stops 272 px down.
        swipeLayout.setProgressViewEndTarget(false, (int) (density * 136));
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // The spinner color is the resource that the theme's colorPrimaryDark attribute resolves
        // to.
        swipeLayout.setColorSchemeResources(Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark));
        swipeLayout.setOnRefreshListener(listener);
    }

    /**
     * context must be an Activity. Returns null without showing anything while that activity is
     * finishing. Otherwise it shows the dialog and paints its title and, if present, its title
     * divider.
     */
    public static Dialog showTintedDialog(AlertDialog.Builder builder, Context context) {

        Dialog dialog = ((Activity) context).isFinishing() ? null : builder.show();
        if (dialog != null) {
            // Looks up framework view ids by name at run time. A name that does not resolve gives
            // 0, and the divider lookup then yields null, which the check below handles.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

            TextView tv = (TextView) dialog.findViewById(textViewId);
            View divider = dialog.findViewById(dividerId);

            int color = android.support.v4.content.ContextCompat.getColor(context, Prefs.resolveThemeAttribute(context, R.attr.colorPrimaryDark));
            tv.setTextColor(color);
            if (divider != null) {
                divider.setBackgroundColor(color);
            }
        }

        return dialog;
    }


    /**
     * True only when there is an active network and it reports being connected. No active network
     * gives false.
     */
    static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    static void tintStatusBar(Activity activity) {
        // Status and navigation bar colors can be set only from API 21, so older devices keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final Window window = activity.getWindow();

            int color = android.support.v4.content.ContextCompat.getColor(activity, Prefs.resolveThemeAttribute(activity, R.attr.colorPrimaryDark));
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    /**
     * Starts from the api_url string. It always adds v, lang, device, hash and pro. It adds store
     * only when an installer is known and account only when the stored account is non-empty. If
     * the version lookup fails, v is "0"; if the signature lookup fails, hash is null. Both
     * failures are only logged.
     */
    public static HttpUrl.Builder buildApiParams(Context context) {
        // getInstallerPackageName gives null for an app not installed through a store, which is
        // why store is added conditionally below.
        final String lang = Prefs.getSubsLanguage(context), device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                accountHash = Prefs.getUserAccount(context), installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // SHA-1 of the signing certificate, sent as "hash"
        String sign = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // When there are several signatures, each one overwrites sign, so only the last one's
            // digest is sent.
            for (Signature signature : info.signatures) {
                // Asks for the "BC" provider by name. If it is unavailable, the exception is
                // caught below and sign stays null.
                MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
                md.update(signature.toByteArray());
                // A 20-byte SHA-1 encoded without padding or line breaks gives 27 characters.
                sign = Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HttpUrl.parse returns null for text it cannot parse, so api_url must be an absolute http
        // or https address.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(context.getString(R.string.api_url)).newBuilder();
        urlBuilder.addQueryParameter("v", Integer.toString(versionCode));
        urlBuilder.addQueryParameter("lang", lang);
        urlBuilder.addQueryParameter("device", device);
        urlBuilder.addQueryParameter("hash", sign);
        urlBuilder.addQueryParameter("pro", Boolean.toString(Prefs.isProUpgrade(context)));
        if (installer != null) {
            urlBuilder.addQueryParameter("store", installer);
        }
        if (!accountHash.isEmpty()) {
            urlBuilder.addQueryParameter("account", accountHash);
        }
        return urlBuilder;
    }
}
