/*
 * Fetches one anime's details from the API with okhttp and fills the list with
 * AnimeDetailsAdapter. onActivityCreated reads the PID argument and starts loadAnimeList.
 * parseAnimeList parses the response on okhttp's callback thread, and only the adapter swap runs
 * on the UI thread. A 504 or unparseable JSON is sent to onFailure, which clears the list and
 * shows the error state; its retry button calls loadAnimeList again. Without a network connection,
 * the request accepts a stale cached response.
 */
package net.quarania.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.quarania.android.adapters.AnimeDetailsAdapter;
import net.quarania.android.utils.CacheUtils;
import net.quarania.android.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one anime's details by its PID and shows them through AnimeDetailsAdapter. The instance is
 * retained across configuration changes.
 */
public class AnimeInfoFragment extends ListFragment {
    /**
     * Application context, so the reference held by the retained instance does not belong to any
     * one activity.
     */
    private Context context;
    /**
     * Static, so it is shared by every instance of this fragment; each onActivityCreated
     * overwrites it with that instance's argument.
     */
    private static String pid;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Retain Fragment on Configuration Changes
        setRetainInstance(true);

        context = getActivity().getApplicationContext();

        // The fragment must be created with an arguments Bundle holding "PID"; a null
        // getArguments() throws here.
        pid = getArguments().getString("PID");

        // Runs on every onActivityCreated, so a retained instance starts a new request each time
        // it is attached to a new activity.
        loadAnimeList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);

        Button retryButton = (Button) view.findViewById(R.id.retry_button);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The layout may lack the swipe view; when present it is disabled, so a pull gesture does
        // nothing and reloading goes only through the retry button.
        if(swipeLayout != null){
            swipeLayout.setEnabled(false);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two view ids are passed in the opposite order from the failure path, before
                // the new request starts.
                if(isAdded()) AppUtils.showEmptyState(getView(), getListView(), R.id.error, android.R.id.empty, 0);
                loadAnimeList();
            }
        });

        return view;
    }

    private void loadAnimeList() {
        HttpUrl.Builder params = AppUtils.buildApiParams(context);
        // Query "t" is fixed to 4 and "pid" selects the anime; the remaining parameters come from
        // AppUtils.buildApiParams.
        params.addQueryParameter("t", Integer.toString(4));
        params.addQueryParameter("pid", pid);

        Request.Builder requestBuilder = new Request.Builder()
                .url(params.build());

        //Force to use the cached response
        if(!AppUtils.isNetworkAvailable(context)){
            // With no network, cached responses up to 365 days past their freshness are accepted.
            requestBuilder.cacheControl(new okhttp3.CacheControl.Builder().maxStale(365, TimeUnit.DAYS).build());
        }

        Request request = requestBuilder.get().build();

        // A new client is built for each load, using whatever cache CacheUtils.createCache
        // returns.
        final okhttp3.Cache cache = CacheUtils.createCache(context);

        new OkHttpClient.Builder()
                .cache(cache)
                .build().newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // hitCount is the cache's running total, so this logs whenever that cache
                        // has served any hit so far.
                        if (cache.hitCount() > 0) {
                            Log.e("InfoFragment", "Cached response used for this request.");
                        }
                        // A 504 is handled like a network failure: the body is closed, then
                        // onFailure shows the error state.
                        if (response.code() == 504) {
                            response.body().close();
                            onFailure(call, new IOException("Cache not available for this request."));
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                parseAnimeList(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Not the details: the same error state as a failed request.
                                onFailure(call, new IOException(e));
                            }

                            response.body().close();
                        }
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, final IOException e) {
                        // onFailure is reached both from okhttp and directly from onResponse, off
                        // the UI thread, so the view changes are posted with runOnUiThread; a
                        // fragment with no activity skips them.
                        if(getActivity() != null) { //Get Activity if the user has switched
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Clear the list and show the retry layout with the error
                                    AnimeInfoFragment.this.setListAdapter(null);
                                    if(isAdded()) AppUtils.showEmptyState(getView(), AnimeInfoFragment.this.getListView(), android.R.id.empty, R.id.error, 0);
                                }
                            });
                        }
                    }
                });
    }

    private void parseAnimeList(JSONObject jsonObject) throws JSONException {
        // "anime" must be a JSON array. A missing key throws JSONException, which goes back
        // to the caller, and the error state is shown.
        JSONArray animeData = (JSONArray) jsonObject.get("anime");

        // Parsing happens on the callback thread; only adapter creation and setListAdapter are
        // posted to the UI thread, and the items are dropped if the fragment has no activity by
        // then.
        final ArrayList<JsonParser.AnimeDetails> items = new JsonParser().parseAnimeDetails(animeData);

        if(getActivity() != null) { //Get Activity if the user has switched
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimeDetailsAdapter adapter = new AnimeDetailsAdapter(context, R.layout.anime_info, items);
                    setListAdapter(adapter);
                }
            });
        }
    }
}
