/*
 * Shows a searchable, pull-to-refresh list of anime summaries loaded from the API, where tapping a
 * row opens a details screen and tapping its menu toggles watched and favorite state.
 * onActivityCreated builds a base query URL once. loadAnimes copies that URL, adds per-type
 * filters and sends it asynchronously through an OkHttp client with a cache. The callback parses
 * the JSON on the network thread, and handleResponse moves to the UI thread to show an update
 * prompt, a server message, an empty state or a new adapter. The initial load, the retry button,
 * pull-to-refresh and the item menu share listType, urlBuilder and animeAdapter.
 */
package net.quarania.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.quarania.android.adapters.AnimeSummaryAdapter;
import net.quarania.android.updater.UpdateDialogFragment;
import net.quarania.android.utils.CacheUtils;
import net.quarania.android.utils.FavoritesManager;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

public class AnimeFragment extends ListFragment implements View.OnClickListener {

    /**
     * Read from the arguments under the key held in typeArgument; 4 requests the stored favorite
     * ids, while values below 4 add category, type and status filters in loadAnimes.
     */
    private int listType;
    private Context context;
    private ActionBar actionBar;
    /**
     * Base query built once in onActivityCreated; loadAnimes copies it before adding filters, so
     * repeated refreshes don't stack duplicate parameters on it.
     */
    private HttpUrl.Builder urlBuilder;
    /**
     * Replaced on every successful non-empty load; the item popup menu later redraws it and
     * removes rows from it.
     */
    private AnimeSummaryAdapter animeAdapter;
    /**
     * Set to this fragment and passed to each new adapter; onClick expects the clicked view's tag
     * to hold that row's AnimeSummary.
     */
    private View.OnClickListener itemClickListener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only when a response carries an "update" key, and that is also the only case in which
     * the update button is made visible.
     */
    private String updateUrl;

    /**
     * Shared static key under which every instance reads its list type from the fragment
     * arguments.
     */
    public static String typeArgument;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps listType, urlBuilder and the adapter across configuration
        // changes instead of rebuilding them.
        setRetainInstance(true);
        // The application context outlives the activity, so the network callback and the menu code
        // can still use it after the activity is gone.
        context = getActivity().getApplicationContext();
        listType = getArguments().getInt(typeArgument);
        urlBuilder = AppUtils.buildApiParams(context);
        List<String> favorites = FavoritesManager.getFavorites(context);
        ListView listView = getListView();
        itemClickListener = this;

        // Set parameters and start loading animes
        if (listType == 4) {
            // Type 4 sends t=3 plus one repeated id[] parameter per favorite. For example,
            // favorites [12, 40] give t=3&id[]=12&id[]=40; every other type sends t=1.
            urlBuilder.addQueryParameter("t", Integer.toString(3));
            for (String id : favorites)
                urlBuilder.addQueryParameter("id[]", id);
        } else
            urlBuilder.addQueryParameter("t", Integer.toString(1));

        // List order 1 adds s=2, and any other order sends no sort parameter.
        if (Prefs.getListOrder(context) == 1)
            urlBuilder.addQueryParameter("s", "2");

        // With no favorites there is nothing to ask for, so the empty-favorites state is shown
        // with refresh disabled and no request is made.
        if (listType == 4 && favorites.size() == 0)
            showState(true, false, android.R.id.empty, R.id.empty_list, R.string.empty_favorites);
        else
            loadAnimes(listType, urlBuilder);

        // Initialize listeners and views
        listView.setTextFilterEnabled(true);
        listView.setDivider(null);
        // refreshLayout was set in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated, so it is ready here; each refresh repeats the load with the unchanged
        // base builder.
        AppUtils.setupSwipeRefresh(refreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAnimes(listType, urlBuilder);
            }
        }, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_view, container, false);
        final Button retryButton = (Button) rootView.findViewById(R.id.retry_button);
        final Button updateButton = (Button) rootView.findViewById(R.id.update_button);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the current list and re-enables refresh, passing the error id first and
                // the empty id second, the reverse of the order used when a load fails, then
                // repeats the same load.
                showState(false, true, R.id.error, android.R.id.empty, 0);
                loadAnimes(listType, urlBuilder);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!updateUrl.isEmpty())
                    UpdateDialogFragment.startDownload(context, updateUrl);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // actionBar is filled in onAttach, which runs before the view is created, so it is
        // available here.
        AppUtils.attachListBehaviors(getListView(), actionBar, getActivity().findViewById(R.id.adView), getActivity().getApplicationContext());
    }

    // Loads the anime list in the background, falling back to the cache when offline
    private void loadAnimes(int type, HttpUrl.Builder postData) {
        final okhttp3.Cache cache;
        // build().newBuilder() makes a separate builder, so the filters below reach only this
        // request and never the shared urlBuilder.
        postData = postData.build().newBuilder();
        // Only types below 4 get filters: the category comes from the activity-wide selected
        // filter and the status from Prefs. For example, type 2 with status 0 appends
        // type=2&status=0 after cat.
        if (type < 4) {
            postData.addQueryParameter("cat", MainActivity.selectedFilter);
            postData.addQueryParameter("type", Integer.toString(type));
            postData.addQueryParameter("status", Integer.toString(Prefs.getListStatus(context)));
        }

        Request.Builder requestBuilder = new Request.Builder().url(postData.build());
        // Offline, the request accepts a cached response up to 365 days past its freshness instead
        // of requiring a fresh one.
        if (!AppUtils.isNetworkAvailable(context))
            requestBuilder.cacheControl(new okhttp3.CacheControl.Builder().maxStale(365, TimeUnit.DAYS).build());

        Request request = requestBuilder.get().build();
        // A new client is built for each load around the cache from CacheUtils; the callback reads
        // that cache's hit count and may evict it.
        cache = CacheUtils.createCache(context);
        new OkHttpClient.Builder().cache(cache).build()
                .newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (cache.hitCount() > 0)
                    Log.e("AnimeFragment", "Cached response used for this request.");

                // A 504 is handled like a network failure so the error state shows; the body is
                // closed first because onFailure does not close it.
                if (response.code() == 504) {
                    response.body().close();
                    onFailure(call, new IOException("Cache not available for this request."));
                } else {
                    try {
                        // body().string() reads the whole body on OkHttp's background thread, and
                        // handleResponse then posts all view changes to the UI thread.
                        final JSONObject json = new JSONObject(response.body().string());
                        // An update notice clears every cached entry, so later offline loads won't
                        // reuse earlier responses.
                        if (json.has("update"))
                            cache.evictAll();

                        handleResponse(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON is routed to onFailure, so the user sees the same error
                        // state as for a network failure.
                        onFailure(call, new IOException(e));
                    }

                    response.body().close();
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                // The callback can arrive after the fragment is detached; with no activity there
                // is no UI thread to post to, so nothing is shown.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the list and disables pull-to-refresh; the retry button still
                            // calls loadAnimes.
                            showState(true, false, android.R.id.empty, R.id.error, 0);
                            if (refreshLayout != null)
                                refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    // Handle the JSON response from the server and update the UI.
    private void handleResponse(final JSONObject json) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Keys are checked in the order update, message, animes, so an update
                        // notice wins even if the same response also carries a list.
                        if (json.has("update")) {
                            updateUrl = json.getString("update");
                            showState(true, false, android.R.id.empty, R.id.empty_list, R.string.app_update);
                            View view = getView();
                            if (view != null)
                                view.findViewById(R.id.update_button).setVisibility(View.VISIBLE);
                        } else if (json.has("message")) {
                            // A server message clears the list but leaves refresh enabled, so the
                            // user can pull to try again.
                            showStateMessage(true, true, android.R.id.empty, R.id.empty_list,
                                    json.getString("message"));
                        } else {
                            JSONArray array = (JSONArray) json.get("animes");
                            JsonParser parser = new JsonParser();
                            ArrayList<JsonParser.AnimeSummary> animeSummaries = parser.parseAnimeSummaries(context, array);

                            // An empty array shows the empty-list state with refresh still on.
                            // Otherwise a new adapter replaces the old list.
                            if (animeSummaries.size() == 0)
                                showState(true, true, android.R.id.empty, R.id.empty_list, R.string.empty_list);
                            else {
                                animeAdapter = new AnimeSummaryAdapter(context, R.layout.anime_item, animeSummaries, itemClickListener);
                                setListAdapter(animeAdapter);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    // Additional params: boolean (clear the list), boolean (refresh enabled or disabled)
    private void showState(boolean clearList, boolean enableRefresh, int emptyId, int errorId, int messageId) {
        if (clearList)
            setListAdapter(null);

        if (refreshLayout != null)
            refreshLayout.setEnabled(enableRefresh);
        // A delayed callback can land after the fragment is removed, so the state views are only
        // touched while it is added.
        if (isAdded())
            AppUtils.showEmptyState(getView(), getListView(), emptyId, errorId, messageId);
    }

    /**
     * Same steps as showState, but it shows text supplied by the server instead of a string
     * resource.
     */
    private void showStateMessage(boolean clearList, boolean enableRefresh, int emptyId, int errorId, String message) {
        if (clearList)
            setListAdapter(null);

        if (refreshLayout != null)
            refreshLayout.setEnabled(enableRefresh);
        if (isAdded())
            AppUtils.showEmptyMessage(getView(), getListView(), emptyId, errorId, message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        actionBar = ((AppCompatActivity) context).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without an action bar no search item is added, so the list cannot be filtered.
        if (actionBar != null) {
            final SearchView searchView = new SearchView(actionBar.getThemedContext());
            searchView.setQueryHint(getText(R.string.menu_search));

            MenuItem searchItem = menu.add(R.string.menu_search);
            MenuItemCompat.setActionView(searchItem, searchView);
            MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    ListAdapter adapter = getListView().getAdapter();
                    boolean filtered = false;

                    if (adapter != null) {
                        // The adapter must implement Filterable for this cast to hold.
                        Filter filter = ((Filterable) adapter).getFilter();
                        // An empty query clears the filter to show every row. Any other text first
                        // sets the no-results state, so it appears if the filter matches nothing.
                        if (TextUtils.isEmpty(newText))
                            filter.filter(null);
                        else {
                            AppUtils.showEmptyState(getView(), getListView(), android.R.id.empty, R.id.empty_list, R.string.no_results_found);
                            filter.filter(newText);
                        }
                        filtered = true;
                    }

                    // Returns false when no list is loaded, leaving the change to the SearchView's
                    // default handling.
                    return filtered;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    return true;
                }
            });
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Row data is read back from text views in the row layout by id, not from the adapter's
        // data.
        TextView pid = (TextView) view.findViewById(R.id.pid),
                name = (TextView) view.findViewById(R.id.name),
                coverUrl = (TextView) view.findViewById(R.id.cover_url);

        String pidText = pid.getText().toString(),
                nameText = name.getText().toString(),
                coverUrlText = coverUrl.getText().toString();
        Intent detailsIntent = new Intent(getActivity(), AnimeActivity.class);
        detailsIntent.putExtra("ANIME_PID", pidText);
        detailsIntent.putExtra("ANIME_TITLE", nameText);
        detailsIntent.putExtra("ANIME_COVER", coverUrlText);
        startActivity(detailsIntent);
    }

    @Override
    public void onClick(final View v) {
        // Posting runs the popup after the current click event has finished.
        v.post(new Runnable() {
            @Override
            public void run() {
                showItemMenu(v);
            }
        });
    }

    private void showItemMenu(final View v) {
        // The clicked view's tag must be this row's AnimeSummary, which gives the id used by both
        // toggles.
        final JsonParser.AnimeSummary summary = (JsonParser.AnimeSummary) v.getTag();
        final ImageView popupIcon = (ImageView) v.findViewById(R.id.popupMenu);
        popupIcon.setImageResource(R.drawable.ic_popup_menu_selected);

        PopupMenu menu = new PopupMenu(getActivity(), v);
        Menu menuItems = menu.getMenu();
        // Item id 0 toggles watched and id 1 toggles favorite; each title is picked from the row's
        // current state.
        if (Prefs.isAnimeViewed(context, summary.id))
            menuItems.add(0, 0, 0, R.string.menu_unmark_watched);
        else
            menuItems.add(0, 0, 0, R.string.menu_mark_watched);

        if (FavoritesManager.isFavorite(summary.id, context))
            menuItems.add(0, 1, 1, R.string.menu_remove_favorite);
        else
            menuItems.add(0, 1, 1, R.string.menu_add_favorite);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // Flips the stored watched flag and redraws the rows; inside
                        // FavoriteActivity the main pages are refreshed as well.
                        Prefs.setAnimeViewed(context, summary.id, !Prefs.isAnimeViewed(context, summary.id));
                        animeAdapter.notifyDataSetChanged();

                        if (getActivity() instanceof FavoriteActivity)
                            MainActivity.refreshPages();
                        break;
                    case 1:
                        FavoritesManager.toggleFavorite(summary.id, context);

                        // On the favorites screen every row is a favorite, so the toggle just
                        // removed it; the row is dropped at once, and an empty list then shows the
                        // empty-favorites state.
                        if (getActivity() instanceof FavoriteActivity) {
                            animeAdapter.remove(summary);
                            animeAdapter.notifyDataSetChanged();

                            if (animeAdapter.getCount() == 0 && isAdded())
                                AppUtils.showEmptyState(getView(), getListView(), android.R.id.empty, R.id.empty_list, R.string.empty_favorites);
                        }
                        break;
                }

                return true;
            }
        });

        // The icon switched to the selected image above is restored whenever the menu closes,
        // whether by a choice or by dismissal.
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupIcon.setImageResource(R.drawable.ic_popup_menu);
            }
        });

        menu.show();
    }
}
