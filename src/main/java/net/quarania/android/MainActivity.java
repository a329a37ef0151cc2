/*
 * Main screen: a ViewPager of AnimeFragment tabs, three for Spanish subtitles and two otherwise,
 * plus a navigation drawer. The drawer's groups come partly from resources and partly from
 * categories fetched over HTTP. onCreate sets up the theme, crash reporting, preference defaults,
 * cache clearing after an update, the notification service, tabs, drawer, ads, casting and
 * analytics. initDrawer wires the toggle and calls loadCategories, whose OkHttp callback builds
 * the drawer model in populateNavigation and posts it to the UI thread. Drawer taps change sort
 * order, status, category or language. Changes call refreshPages, which rebuilds every tab through
 * the static pagerAdapter.
 */
package net.quarania.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.mopub.mobileads.MoPubView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.quarania.android.adapters.NavDrawerAdapter;
import net.quarania.android.updater.AppUpdater;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.SlidingTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Static so refreshPages can be called without an instance. It holds the adapter of the most
     * recently created MainActivity and is null before the first onCreate.
     */
    private static MainActivity.TabsAdapter pagerAdapter;
    /**
     * Id of the drawer category currently filtering the lists. It starts at "4" and is replaced by
     * the id of the category tapped in group 2.
     */
    public static String selectedFilter = "4";
    /**
     * Filled from PackageInfo.versionCode in onCreate. It stays 0 if the lookup throws.
     */
    public static int appVersionCode = 0;

    public Activity activity;
    private MoPubView adView;
    private com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager;

    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerAdapter navAdapter;

    private Dialog dialog;

    /**
     * Because TabsAdapter.getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the
     * pager drop and recreate every page. The tabs then reload using the current preferences and
     * selectedFilter.
     */
    public static void refreshPages() {
        if(pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(net.quarania.android.utils.Prefs.getThemeStyle(this, -1));
        super.onCreate(savedInstanceState);

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        net.quarania.android.utils.CastApplication.getCastManager(this);

        setContentView(R.layout.main_view);
        activity = this;

        try {
            // Used just below to detect an app update by comparing it with the version
            // SettingsActivity reports as installed.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Load default preferences only when the app is first installed
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Verify the stored account
        if(!net.quarania.android.utils.Prefs.getUserAccount(this).isEmpty()) {
            // The account check only runs when a stored account string is present.
            SettingsActivity.verifyAccount(this);
        }
        if(net.quarania.android.utils.Prefs.isFirstTime(this)) { // Ensure Spanish subs not Default
            net.quarania.android.utils.Prefs.setSubsLanguage(this, "en");
        }
        if(SettingsActivity.getInstalledVersion(this) != appVersionCode) { // Clear HttpCache if app is updated
            net.quarania.android.utils.CacheUtils.clearCache(this);
        }

        // Setup notifications
        if(net.quarania.android.utils.Prefs.isAppNotificationsEnabled(this)) {
            // Runs on every launch. If the service is already running, Android only delivers
            // onStartCommand, so the repeating alarm set in its onCreate is not scheduled twice.
            startService(new Intent(this, NotificationService.class));
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation removes the action bar's shadow above the tab strip.
            actionBar.setElevation(0.0F);
        }

        pagerAdapter = new TabsAdapter(getSupportFragmentManager());

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            // Keeps up to two pages alive on each side of the current one. With at most three
            // tabs, every tab stays in memory.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(pagerAdapter);
        }

        // Initialize the animated Tab indicator
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        if (slidingTabLayout != null) {
            slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, android.R.color.white));
            slidingTabLayout.setDistributeEvenly(true);
            // Setup the ViewPager Tab indicator
            slidingTabLayout.setViewPager(viewPager);
        }

        // initDrawer calls methods on actionBar without a null check, so it must run after
        // actionBar is assigned above.
        initDrawer();

        // Setup advertisements
        if (!net.quarania.android.utils.Prefs.isProUpgrade(this)) {
            adView = (MoPubView) findViewById(R.id.adView);
            if (net.quarania.android.utils.Prefs.getSubsLanguage(this).equals("es")) {
                adView.setAdUnitId(getString(R.string.mopub_banner_es));
            } else {
                adView.setAdUnitId(getString(R.string.mopub_banner_en));
            }
            adView.loadAd();
        }

        // Setup chromecast
        if(net.quarania.android.utils.Prefs.isVideoCastEnabled(this)) {
            castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();
        }
        // The mini controller is only attached for pro users who have casting enabled and a
        // manager available.
        if(net.quarania.android.utils.Prefs.isProUpgrade(this) && net.quarania.android.utils.Prefs.isVideoCastEnabled(this) && castManager != null) {
            MiniController miniController = (MiniController) findViewById(R.id.miniController);
            castManager.addMiniController(miniController);
        }

        // Setup Google Analytics
        GetAnalitycs application = (GetAnalitycs) getApplication();
        // The tracker is discarded here; the call just makes sure the shared tracker is created at
        // startup.
        application.getTracker();

        new AppUpdater(this);
    }

    /**
     * Finds the drawer and its list, registers this activity for group and child clicks, and
     * installs a toggle bound to the action bar's home button. It ends by starting the
     * asynchronous category load that fills the list.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        }
        drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        if (drawerList != null) {
            drawerList.setOnGroupClickListener(this);
            drawerList.setOnChildClickListener(this);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // With a null toolbar the toggle drives the activity's action bar. Both accessibility
        // descriptions use the empty string resource.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                null,
                R.string.empty,
                R.string.empty
        ) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // If the action bar has been hidden, it is shown again as soon as the user starts
                // dragging the drawer, so the indicator and title are visible while the drawer
                // opens.
                if(newState == DrawerLayout.STATE_DRAGGING && !actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        };
        if (drawerLayout != null) {
            // Registering the toggle as a listener lets it follow drawer slides and state changes,
            // which also triggers the onDrawerStateChanged override above.
            drawerLayout.addDrawerListener(drawerToggle);
        }

        loadCategories();
    }

    private void loadCategories() {
        // Adds t=5 to the common API parameters supplied by AppUtils.buildApiParams.
        HttpUrl.Builder urlBuilder = AppUtils.buildApiParams(this);
        urlBuilder.addQueryParameter("t", Integer.toString(5));
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        if(!AppUtils.isNetworkAvailable(this)) {
            // Offline, a cached copy up to 365 days past its expiry is accepted instead of
            // requiring a fresh response.
            requestBuilder.cacheControl(new okhttp3.CacheControl.Builder()
                .maxStale(365, TimeUnit.DAYS)
                .build());
        }
        final Request request = requestBuilder.get().build();
        // The disk cache from CacheUtils is attached to the client built just for this call.
        final okhttp3.Cache cache = net.quarania.android.utils.CacheUtils.createCache(this);

        new OkHttpClient.Builder()
            .cache(cache)
            .build()
            .newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // hitCount is read from the Cache object built for this request and is only
                    // logged.
                    if (cache.hitCount() > 0) {
                        Log.e("MainActivity", "Cached response used for this request.");
                    }
                    // A 504 body is closed and then handed to onFailure, so the drawer is still
                    // built, just without categories.
                    if(response.code() == 504) {
                        response.body().close();
                        onFailure(call, new IOException("Cache not available for this request."));
                    } else {
                        try {
                            // The body is read once as a string. A JSON parse error falls back to
                            // populateNavigation(null), which still builds the fixed groups.
                            JSONObject result = new JSONObject(response.body().string());
                            populateNavigation(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            populateNavigation(null);
                        }

                        //close response body when finished
                        response.body().close();
                    }
                }
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Network failure still builds the drawer; the genre group is then empty.
                    populateNavigation(null);
                }
            });
    }

    /**
     * Runs on the OkHttp callback thread. It builds eight groups in a fixed order: groups 0 to 3
     * expand to child lists, group 4 is a separator, and groups 5 to 7 are actions. Child lists
     * are keyed by group title. The group and child positions here are the indexes onGroupClick
     * and onChildClick switch on, so reordering them changes what each tap does.
     */
    private void populateNavigation(JSONObject jsonResult) {
        ArrayList<JsonParser.Category> listCategories = new ArrayList<>();
        try {
            if(jsonResult != null) {
                // A missing "categories" key throws JSONException, which is caught below and
                // leaves listCategories empty.
                JSONArray jsonArray = (JSONArray) jsonResult.get("categories");
                JsonParser parser = new JsonParser();
                listCategories = parser.parseCategories(jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> listGroups = new ArrayList<>();
        HashMap<String, ArrayList<JsonParser.Category>> listChilds = new HashMap<>();

        listGroups.add(getString(R.string.menu_sort));
        listGroups.add(getString(R.string.nav_status));
        listGroups.add(getString(R.string.nav_genre));
        listGroups.add(getString(R.string.nav_subs));
        listGroups.add("_SEPARATOR");
        listGroups.add(getString(R.string.menu_favorites));
        listGroups.add(getString(R.string.menu_chat));
        listGroups.add(getString(R.string.menu_settings));

        ArrayList<JsonParser.Category> listOrder = new ArrayList<>();
        // Only the first two entries of orderArray are offered. The tapped index, 0 or 1, is what
        // onChildClick stores as the list order.
        listOrder.add(new JsonParser.Category(getResources().getStringArray(R.array.orderArray)[0], null, null));
        listOrder.add(new JsonParser.Category(getResources().getStringArray(R.array.orderArray)[1], null, null));

        ArrayList<JsonParser.Category> listStatus = new ArrayList<>();
        // Child index 0 is "any", 1 ongoing and 2 finished. onChildClick stores that index as the
        // list status.
        listStatus.add(new JsonParser.Category(getString(R.string.nav_any), null, null));
        listStatus.add(new JsonParser.Category(getString(R.string.nav_ongoing), null, null));
        listStatus.add(new JsonParser.Category(getString(R.string.nav_finished), null, null));

        ArrayList<JsonParser.Category> listLang = new ArrayList<>();
        // Spanish must stay at child 0 and English at child 1 to match the language switch in
        // onChildClick.
        listLang.add(new JsonParser.Category(getString(R.string.spanish), null, null));
        listLang.add(new JsonParser.Category(getString(R.string.english), null, null));

        listChilds.put(listGroups.get(0), listOrder);
        listChilds.put(listGroups.get(1), listStatus);
        listChilds.put(listGroups.get(2), listCategories);
        listChilds.put(listGroups.get(3), listLang);
        listChilds.put(listGroups.get(4), new ArrayList<JsonParser.Category>()); // _SEPARATOR
        // Groups 5 to 7 get empty child lists, so tapping them expands nothing and only
        // onGroupClick acts.
        for (int i = 5; i < listGroups.size(); i++) {
            listChilds.put(listGroups.get(i), new ArrayList<>());
        }

        navAdapter = new NavDrawerAdapter(
                this,
                R.layout.navdrawer_group,
                R.layout.navdrawer_item,
                listGroups,
                listChilds);

        // The adapter and dialogs must be touched on the main thread because this method runs on
        // the network thread. When getAppTheme reports -1, the theme picker is shown and the
        // first-time flag is left alone, so the drawer auto-opens on a later launch once a theme
        // is chosen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerList.setAdapter(navAdapter);
                if (net.quarania.android.utils.Prefs.getAppTheme(activity) == -1) {
                    dialog = net.quarania.android.utils.Prefs.createThemePickerDialog(activity);
                } else if (net.quarania.android.utils.Prefs.isFirstTime(activity)) {
                    net.quarania.android.utils.Prefs.clearFirstTime(activity);
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(castManager != null) {
            castManager.decrementUiCounter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(net.quarania.android.utils.Prefs.isVideoCastEnabled(this)) {
            // An existing manager gets incrementUiCounter(). One fetched here does not get it until
            // the next resume.
            if(castManager != null) {
                castManager.incrementUiCounter();
            } else {
                castManager = net.quarania.android.utils.CastApplication.getCastManager(this);
            }
        }
        // The status bar tint is applied again on every resume.
        AppUtils.tintStatusBar(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (castManager != null) {
            castManager.removeMiniController((com.google.android.libraries.cast.companionlibrary.widgets.IMiniController) findViewById(R.id.miniController));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the toggle icon matches whether the drawer was left open
        // or closed.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cast, menu);
        // The cast button is added only when a manager was obtained in onCreate and casting is
        // still enabled.
        if(castManager != null && net.quarania.android.utils.Prefs.isVideoCastEnabled(this)) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home button toggles the drawer instead of navigating up. Every item returns
                // true below.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            break;
        }

        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Positions match listGroups in populateNavigation: 5 favorites, 6 chat, 7 settings. Chat
        // opens ChatActivity on KitKat and later. On Ice Cream Sandwich up to KitKat it opens
        // ctg_url in Chrome if installed, or Chrome's Play Store page if not. Older versions only
        // show an error toast.
        switch (groupPosition) {
            case 5:
                startActivity(new Intent(this, FavoriteActivity.class));
            break;
            case 6:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startActivity(new Intent(this, ChatActivity.class));
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent chromeIntent = new Intent();
                    chromeIntent.setAction(Intent.ACTION_VIEW);
                    if(SettingsActivity.isPackageInstalled("com.android.chrome", this)) {
                        chromeIntent.setData(Uri.parse(getString(R.string.ctg_url)));
                        chromeIntent.setPackage("com.android.chrome");
                    } else {
                        chromeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
                    }
                    startActivity(chromeIntent);
                } else {
                    Toast.makeText(this, getString(R.string.error_chat), Toast.LENGTH_LONG).show();
                }
            break;
            case 7:
                startActivity(new Intent(this, SettingsActivity.class));
            break;
            default:
                /* NOP */
        }

        // Only action groups close the drawer; groups 0 to 3 stay open so their children can be
        // picked.
        if (groupPosition >= 5 && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        // Returning false lets ExpandableListView run its default expand and collapse for the
        // tapped group.
        return false;
    }

    /**
     * Each group compares the tapped child with the current setting and only refreshes when it
     * differs. For example, tapping status child 1 while getListStatus already returns 1 sets
     * shouldRefresh to false, and nothing reloads.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean shouldRefresh = true;

        switch (groupPosition) {
            case 0:
                if(childPosition != net.quarania.android.utils.Prefs.getListOrder(this)) {
                    net.quarania.android.utils.Prefs.setListOrder(this, childPosition);
                } else {
                    shouldRefresh = false;
                }
            break;
            case 1:
                if(childPosition != net.quarania.android.utils.Prefs.getListStatus(this)) {
                    net.quarania.android.utils.Prefs.setListStatus(this, childPosition);
                } else {
                    shouldRefresh = false;
                }
            break;
            case 2:
                // The filter is the category id held by the adapter, not the child position.
                String filter = navAdapter.getCategory(groupPosition, childPosition).id;
                if(!filter.equals(selectedFilter)) {
                    selectedFilter = filter;
                } else {
                    shouldRefresh = false;
                }
            break;
            case 3:
                // Only a real switch between "es" and "en" restarts the app. Tapping the language
                // already in use, or any other stored value, changes nothing.
                String currentLang = net.quarania.android.utils.Prefs.getSubsLanguage(this);
                boolean shouldRestart = true;
                switch (childPosition) {
                    case 0:
                        if(currentLang.equals("en")) {
                            net.quarania.android.utils.Prefs.setSubsLanguage(this, "es");
                        } else {
                            shouldRestart = false;
                        }
                    break;
                    case 1:
                        if(currentLang.equals("es")) {
                            net.quarania.android.utils.Prefs.setSubsLanguage(this, "en");
                        } else {
                            shouldRestart = false;
                        }
                    break;
                    default:
                        shouldRestart = false;
                    break;
                }
                if(shouldRestart) {
                    // The cache is cleared so responses fetched for the old language are not
                    // reused after the restart.
                    net.quarania.android.utils.CacheUtils.clearCache(this);
                    Intent mStartActivity = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext()
                        .getPackageName());
                    // CLEAR_TOP clears any activities above an existing instance of the launcher
                    // activity in the task. The early return skips the collapse and drawer close
                    // below.
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                    return false;
                } else {
                    shouldRefresh = false;
                }
            break;
            default:
                shouldRefresh = false;
            break;
        }

        if(shouldRefresh) {
            // The nav adapter is redrawn to reflect the new selection, and every tab is rebuilt
            // with it.
            navAdapter.notifyDataSetChanged();
            refreshPages();
        }

        drawerList.collapseGroup(groupPosition);

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        return false;
    }

    /**
     * Each page is a new AnimeFragment whose type argument is its page position. Titles: 0 is
     * series; 1 is OVAs with "es" subtitles or movies otherwise; 2 is movies. Position 2 only
     * exists with "es", since getCount returns 3 then and 2 otherwise.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {
        private TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AnimeFragment fragment = new AnimeFragment();
            Bundle args = new Bundle();
            args.putInt(AnimeFragment.typeArgument, position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            if(net.quarania.android.utils.Prefs.getSubsLanguage(getApplicationContext()).equals("es")) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager no existing page keeps its place, so
            // notifyDataSetChanged always recreates every fragment.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = null;
            Locale locale = Locale.getDefault();

            switch (position) {
                case 0:
                    pageTitle = getString(R.string.tab_series).toUpperCase(locale);
                    break;
                case 1:
                    if(net.quarania.android.utils.Prefs.getSubsLanguage(getApplicationContext()).equals("es")) {
                        pageTitle = getString(R.string.tab_ovas).toUpperCase(locale);
                    } else {
                        pageTitle = getString(R.string.tab_movies).toUpperCase(locale);
                    }
                    break;
                case 2:
                    pageTitle = getString(R.string.tab_movies).toUpperCase(locale);
                    break;
            }

            return pageTitle;
        }
    }
}
