package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quarania.android.updater.DownloadService;
import net.quarania.android.updater.UpdateDialogFragment;
import net.quarania.android.utils.CacheUtils;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

public class MainActivityTest extends TestSupport {


    /**
     * Picks the AnimeFragment whose type argument matches and whose view exists, so fragments
     * without a view are skipped; an AssertionError is thrown if none qualifies.
     */
    static ListView page(MainActivity activity, int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnimeFragment && f.getArguments().getInt(AnimeFragment.typeArgument) == type && f.getView() != null) {
                return ((AnimeFragment) f).getListView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A list with no adapter yet gives an empty name list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((JsonParser.AnimeSummary) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private MainActivity launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading is done when page 0 has rows, or when its empty view is no longer the
        // android.R.id.empty placeholder, meaning the fragment has set its own error or message
        // view.
        TestSupport.waitUntil(() -> page(activity, 0).getCount() > 0
                || page(activity, 0).getEmptyView() != null && page(activity, 0).getEmptyView().getId() != android.R.id.empty);
        return activity;
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsListTheServersAnimeOfTheirTypeNewestFirst() throws Exception {
        MainActivity activity = launch();
        TestSupport.waitUntil(() -> page(activity, 1).getCount() > 0);

        // Two tabs, matching the page types 0 and 1.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(Arrays.asList("Iron Harbor", "Moonlit Orchard", "Lantern Street"), names(page(activity, 0)));
        assertEquals(Arrays.asList("Paper Cranes", "Northern Signal"), names(page(activity, 1)));
        // the first start offers the theme picker
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedLoadShowsErrorAndRetryReloads() throws Exception {
        // The server is stopped before the activity is built, so the first load must fail.
        server.stop();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View pageView = (View) page(activity, 0).getParent().getParent();
        TestSupport.waitUntil(() -> shown(pageView, R.id.error));

        // Restarting on the same port lets the retry reach it; page 0 then holds its three anime.
        server = StandInServer.start(StandInServer.PORT);
        pageView.findViewById(R.id.retry_button).performClick();
        TestSupport.waitUntil(() -> page(activity, 0).getCount() == 3);

        // a pull to refresh that gets an error page in place of the list
        serveOnly("<html><body>Service unavailable</body></html>");
        SwipeRefreshLayout swipe = pageView.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestSupport.waitUntil(() -> shown(pageView, R.id.error));
        // An error must also stop the refresh spinner.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void updateStateDialogAndDownload() throws Exception {
        // The server reports latest version 2, which puts the page into its update state.
        server.setLatestVersion(2);
        MainActivity activity = launch();
        View pageView = (View) page(activity, 0).getParent().getParent();
        // The update state shows update_button and the app_update text in the page.
        assertTrue(shown(pageView, R.id.update_button));
        assertEquals(app.getString(R.string.app_update), ((TextView) pageView.findViewById(R.id.empty_text)).getText().toString());

        // The dialog comes from an asynchronous check, so the test waits for the "update" tag.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("update") != null);
        UpdateDialogFragment dialog = (UpdateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("update");
        // Services started during launch are cleared, so the next started service is the one the
        // positive button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/apk/quarania-update.apk", service.getStringExtra("url"));

        // the service downloads the APK and, once it is there, opens it
        Robolectric.buildIntentService(DownloadService.class, service).create().get().onStartCommand(service, 0, 1);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The completion broadcast is built first, so waitUntil can check that a receiver for it
        // is registered before it is sent.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete));
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://127.0.0.1:8765/apk/quarania-update.apk", shadowOf(request).getUri().toString());
        // The request is marked successful before the completion broadcast, so the receiver opens
        // the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("file:///") && install.getData().toString().endsWith("/quarania-update.apk"));
    }

    @Test
    public void serverMessageIsShown() throws Exception {
        // With "fr", the server answers with a message, and the page shows it in its empty view.
        TestSupport.returningUser("fr");
        MainActivity activity = launch();
        View pageView = (View) page(activity, 0).getParent().getParent();
        assertTrue(shown(pageView, R.id.empty_list));
        assertEquals("Subtitles in this language are not served.", ((TextView) pageView.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void drawerFiltersByGenreAndSwitchesLanguage() throws Exception {
        final MainActivity activity = launch();
        final ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        TestSupport.waitUntil(() -> drawer.getExpandableListAdapter() != null);
        // Drawer group 2 lists six genres.
        assertEquals(6, drawer.getExpandableListAdapter().getChildrenCount(2));

        drawer.expandGroup(2);
        // Fantasy, the fifth genre: one series and no movie
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 4)), 0);
        assertEquals("5", MainActivity.selectedFilter);
        // After filtering, the series page holds only Moonlit Orchard, and the movie page shows
        // the empty_list view.
        TestSupport.waitUntil(() -> names(page(activity, 0)).equals(Arrays.asList("Moonlit Orchard"))
                && page(activity, 1).getEmptyView().getId() == R.id.empty_list);
        assertEquals(app.getString(R.string.empty_list),
                ((TextView) page(activity, 1).getEmptyView().findViewById(R.id.empty_text)).getText().toString());

        drawer.expandGroup(3);
        // Group 3, child 0, switches subtitles to "es" and restarts MainActivity.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        assertEquals("es", Prefs.getSubsLanguage(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Group 6 is a plain group item that starts ChatActivity; the captured intent is used to
        // build it and check the loaded URL.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(6)), 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(ChatActivity.class, chat).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8765/chat", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        final MainActivity activity = launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The search item is found by its title, and the query is set without submitting.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.menu_search).equals(menu.getItem(i).getTitle().toString())) {
                ((SearchView) MenuItemCompat.getActionView(menu.getItem(i))).setQuery("orch", false);
            }
        }
        // "orch" matches only Moonlit Orchard among page 0's three anime.
        TestSupport.waitUntil(() -> page(activity, 0).getCount() == 1);
        assertEquals("Moonlit Orchard", ((JsonParser.AnimeSummary) page(activity, 0).getAdapter().getItem(0)).name);
    }

    @Test
    public void offlineUsesTheCacheAndShowsErrorWithout() throws Exception {
        // The first, online launch fills the cache.
        launch();
        // With no active network and the server stopped, only the cache can supply data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop();

        MainActivity offline = launch();
        assertEquals(3, page(offline, 0).getCount());
        // a reload as the user starts it asks the same URL again, so the cache still answers
        View pageView = (View) page(offline, 0).getParent().getParent();
        // The adapter object is remembered, so a new one shows that the reload finished.
        Object rows = page(offline, 0).getAdapter();
        pageView.findViewById(R.id.retry_button).performClick();
        TestSupport.waitUntil(() -> page(offline, 0).getAdapter() != rows || shown(pageView, R.id.error));
        assertEquals(3, page(offline, 0).getCount());
        assertTrue(!shown(pageView, R.id.error));

        // With the cache cleared and still offline, the page must show its error.
        CacheUtils.clearCache(app);
        MainActivity empty = launch();
        assertTrue(shown((View) page(empty, 0).getParent().getParent(), R.id.error));
    }
}
