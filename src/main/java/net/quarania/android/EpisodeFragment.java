/*
 * Shows the episode list for one show, fetched from an HTTP API with OkHttp and a disk cache, and
 * starts playback when an episode is tapped. onActivityCreated reads settings, sets up an
 * interstitial ad unless the user has the upgrade, reads the arguments and calls loadEpisodes.
 * That call parses the JSON reply and fills an EpisodeAdapter on the main thread. A row tap stores
 * the row's URLs and id in static fields, then plays directly or after the ad closes, and
 * playEpisode chooses between casting, an external player and PlayerActivity. Each row's popup
 * control calls onClick, which opens a menu to download the episode or toggle its watched flag.
 */
package net.quarania.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import net.quarania.android.adapters.EpisodeAdapter;
import net.quarania.android.utils.CacheUtils;
import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so it can be passed to EpisodeAdapter as the listener for each
 * row's popup control; taps on the row itself go through onListItemClick instead.
 */
public class EpisodeFragment extends ListFragment implements View.OnClickListener {

  public EpisodeFragment fragment;
  /**
   * Set when the interstitial closes while the fragment is detached; onAttach clears it and starts
   * the deferred playback. Being static, it is shared by all instances.
   */
  public static boolean adPending = false;
  private static Context context;
  private boolean externalPlayer, castAllowed, markWatched;
  /**
   * Static so playEpisode and the playback helpers see the last chosen episode. title and cover
   * come from the arguments, and episodeId comes from the tapped row.
   */
  public static String episodeId, title, cover;
  private ActionBar actionBar;
  private String showId, screen;
  private static Runnable progressRunnable;
  private static VideoCastManager castManager;
  /**
   * vkUrl holds the stream URL of the last tapped row and is also the key under which cast
   * positions are saved; playEpisode may overwrite it with altServer.
   */
  private static String vkUrl, altServer;
  private View.OnClickListener itemClickListener;
  private MoPubInterstitial interstitial;
  public EpisodeAdapter adapter;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    // Retaining the instance keeps the fragment, and the adapter it has loaded, across
    // configuration changes.
    setRetainInstance(true);
    context = getActivity();
    externalPlayer = SettingsActivity.isVideoPlayerPreferred(context);
    castAllowed = SettingsActivity.isPlayerAllowed(context);
    markWatched = Prefs.isChapterViewEnabled(context);

    // interstitial stays null when ad-free. Every later use must check isProUpgrade first, as
    // onListItemClick does before isReady.
    if (!Prefs.isProUpgrade(context)) {

      // The ad unit is picked by subtitle language: "es" gets the Spanish unit and any other value
      // gets the English one.
      if (Prefs.getSubsLanguage(context).equals("es")) {

        interstitial = new MoPubInterstitial(getActivity(), getString(R.string.mopub_interstitial_es));
      } else {

        interstitial = new MoPubInterstitial(getActivity(), getString(R.string.mopub_interstitial_en));
      }

      interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {

        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {

          // The ad can close after the fragment has been detached. playEpisode starts activities,
          // which needs an attached fragment, so the request is parked in adPending.
          if (!isAdded()) {

            adPending = true;
          } else {

            playEpisode();
          }
        }
      });

      interstitial.load();
    }

    fragment = this;
    itemClickListener = this;
    // The arguments must carry "PID", "TITLE" and "COVER". showId feeds both the request and the
    // watched-state keys, so loadEpisodes runs only after it is set.
    showId = getArguments().getString("PID");
    title = getArguments().getString("TITLE");
    cover = getArguments().getString("COVER");
    loadEpisodes();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.list_view, container, false);
    Button retryButton = (Button) view.findViewById(R.id.retry_button);
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

    if (swipeRefreshLayout != null) {

      // Pull-to-refresh is turned off, so the retry button is the only way to reload.
      swipeRefreshLayout.setEnabled(false);
    }

    retryButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // Passes the error and empty ids in the reverse order from onFailure, which switches the
        // failure view back before the retry starts.
        if (isAdded()) {

          AppUtils.showEmptyState(getView(), getListView(), R.id.error, android.R.id.empty, 0);
        }

        loadEpisodes();
      }
    });

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    AppUtils.attachListBehaviors(getListView(), actionBar, getActivity().findViewById(R.id.adView), getActivity().getApplicationContext());
  }

  private void loadEpisodes() {

    // The query is the shared parameters from buildApiParams plus t=2, the show id and, when
    // episode sorting is enabled, s=1.
    final HttpUrl.Builder urlBuilder = AppUtils.buildApiParams(context);
    urlBuilder.addQueryParameter("t", Integer.toString(2));
    urlBuilder.addQueryParameter("id", showId);

    if (Prefs.isEpisodeSortEnabled(context)) {

      urlBuilder.addQueryParameter("s", "1");
    }

    final Request.Builder builder = new Request.Builder().url(urlBuilder.build());

    // Without a connection, accept any cached copy
    if (!AppUtils.isNetworkAvailable(context)) {

      builder.cacheControl(new CacheControl.Builder().maxStale(365, TimeUnit.DAYS).build());
    }

    final Request request = builder.get().build();
    // A new client is built on every load, but it is given the cache from CacheUtils so an earlier
    // reply can be served when offline.
    final Cache cache = CacheUtils.createCache(context);
    final OkHttpClient client = new OkHttpClient.Builder().cache(cache).build();

    client.newCall(request).enqueue(new Callback() {

      @Override
      public void onResponse(Call call, final Response response) throws IOException {

        if (cache.hitCount() > 0) {

          Log.e("EpisodeFragment", "Cached response used for this request.");
        }

        // A 504, whether it comes from the server or from OkHttp when the cache cannot satisfy the
        // request, is routed to onFailure. The body is closed first to release the connection.
        if (response.code() == 504) {

          response.body().close();
          onFailure(call, new IOException("Cache not available for this request."));
        } else {

          try {

            // Runs on OkHttp's background thread. populateEpisodes moves the UI work onto the main
            // thread. If the JSON is malformed or lacks the episodes, the stack trace is printed and
            // the error state is shown, as for a failed request.
            final JSONObject jsonObject = new JSONObject(response.body().string());
            populateEpisodes(jsonObject);
          } catch (JSONException e) {

            e.printStackTrace();
            // Calling onFailure directly makes parse errors take the same UI path as network
            // errors.
            onFailure(call, new IOException(e));
          }

          response.body().close();
        }
      }

      @Override
      public void onFailure(Call call, IOException e) {

        if (getActivity() != null) {

          // View changes must run on the main thread. The getActivity check drops the update if
          // the fragment was detached before the reply arrived.
          getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

              // Removing the adapter empties the list so that only the error view remains.
              setListAdapter(null);

              if (isAdded()) {

                AppUtils.showEmptyState(getView(), getListView(), android.R.id.empty, R.id.error, 0);
              }
            }
          });
        }
      }
    });
  }

  private void populateEpisodes(JSONObject response) throws JSONException {

    final JSONArray array = (JSONArray) response.get("episodes");
    JsonParser jsonParser = new JsonParser();
    // Parsing happens on the network thread; only building the adapter is posted to the main
    // thread.
    final ArrayList<JsonParser.EpisodeInfo> episodes = jsonParser.parseVideoItems(array);

    if (getActivity() != null) {

      getActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {

          // itemClickListener is this fragment, so the popup controls in the rows call back into
          // onClick below.
          adapter = new EpisodeAdapter(context, R.layout.episode_item, episodes, itemClickListener);
          setListAdapter(adapter);
        }
      });
    }
  }

  @Override
  public void onAttach(Context activity) {

    super.onAttach(activity);
    // The host must be an AppCompatActivity, or this cast throws.
    actionBar = ((AppCompatActivity) activity).getSupportActionBar();

    // Finishes a playback that onInterstitialDismissed deferred while the fragment was detached.
    if (adPending) {

      adPending = false;
      playEpisode();
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    if (interstitial != null) {

      interstitial.destroy();
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {

    // The playback data is read from the row's TextViews and kept in static fields, because
    // playEpisode may run later, after the ad closes.
    vkUrl = ((TextView) v.findViewById(R.id.vk)).getText().toString();
    altServer = ((TextView) v.findViewById(R.id.altServer)).getText().toString();
    episodeId = ((TextView) v.findViewById(R.id.id)).getText().toString();

    EpisodeAdapter adapter = (EpisodeAdapter) getListAdapter();
    JsonParser.EpisodeInfo item = (JsonParser.EpisodeInfo) adapter.getItem(position);
    screen = item.screen;

    if (markWatched) {

      // Strips the localized episode prefix to build the watched key. For example, with showId
      // "42" and a prefix of "Episode", the row text "Episode 5" gives the key "42_5".
      String episode = episodeId.replace(getString(R.string.episode) + " ", "");
      Prefs.setChapterViewed(context, showId + "_" + episode, true);
      // Redraws the rows so the new watched state can be shown.
      adapter.notifyDataSetChanged();
    }

    // When the ad is not loaded yet, the episode plays at once; otherwise playback waits for
    // onInterstitialDismissed.
    if (Prefs.isProUpgrade(context) || !interstitial.isReady()) {

      playEpisode();
    } else {

      interstitial.show();
    }
  }

  private void playEpisode() {

    castManager = VideoCastManager.getInstance();

    // With English subtitles, quality setting 1 and a non-empty alternate server, the alternate
    // URL replaces vkUrl. This also changes the key used for saved cast positions.
    if (Prefs.getSubsLanguage(context).equals("en") && Prefs.getVideoQuality(context) == 1 && !TextUtils.isEmpty(altServer)) {

      vkUrl = altServer;
    }

    // Checks in order: a connected cast session first, then the external player if both settings
    // allow it, otherwise the built-in PlayerActivity.
    if (castManager != null && castManager.isConnected()) {

      // Resumes from the position that startCastProgressPolling saved under the same URL; polling
      // begins before the cast starts.
      int resumePosition = Prefs.getVideoPosition(context, vkUrl);
      startCastProgressPolling();
      VideoPlayerHelper helper = new VideoPlayerHelper();
      helper.castVideo(context, vkUrl, episodeId, title, cover, screen, resumePosition);
    } else if (externalPlayer && castAllowed) {

      VideoPlayerHelper helper = new VideoPlayerHelper();
      helper.openExternalPlayer(getActivity(), vkUrl, episodeId);
    } else {

      Intent intent = new Intent(context, PlayerActivity.class);
      intent.putExtra("ID", episodeId);
      intent.putExtra("VK", vkUrl);
      intent.putExtra("TITLE", title);
      intent.putExtra("SCREEN", screen);
      startActivity(intent);
    }
  }

  @Override
  public void onClick(final View view) {

    // Posting delays opening the menu until the current click has been handled.
    view.post(new Runnable() {

      @Override
      public void run() {

        showEpisodeMenu(view);
      }
    });
  }

  private void showEpisodeMenu(final View view) {

    // The row's tag must hold its EpisodeInfo, or the cast and the info.id reads below fail.
    final JsonParser.EpisodeInfo info = (JsonParser.EpisodeInfo) view.getTag();
    final ImageView popupIcon = (ImageView) view.findViewById(R.id.popupMenu);
    final boolean watched = Prefs.isChapterViewed(context, showId + "_" + info.id);
    // The download entry (id 0) is added only when Play Services reports SUCCESS, while the
    // watched toggle (id 1) is added in both branches.
    final boolean isPlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    // The arrow shows as expanded while the menu is open, and onDismiss restores it.
    popupIcon.setImageResource(R.drawable.ic_expand_less);
    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
    Menu menu = popupMenu.getMenu();

    if (isPlayServicesAvailable) {

      menu.add(0, 0, 0, R.string.menu_download);
    }

    if (watched) {

      menu.add(0, 1, 1, R.string.menu_unmark_watched);
    } else {

      menu.add(0, 1, 1, R.string.menu_mark_watched);
    }

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

          case 0:

            // On Android M and later without storage permission, this branch only requests the
            // permission and starts no download; choosing Download again after granting starts it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

              ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {

              // Follows the same rule as playEpisode: with English subtitles and quality 1, a
              // non-empty drive link replaces the vk link.
              if (Prefs.getSubsLanguage(context).equals("en") && Prefs.getVideoQuality(context) == 1 && !TextUtils.isEmpty(info.drive)) {

                VideoPlayerHelper helper = new VideoPlayerHelper();
                helper.downloadVideo(context, info.drive, info.id);
              } else {

                VideoPlayerHelper helper = new VideoPlayerHelper();
                helper.downloadVideo(context, info.vk, info.id);
              }
            }

            break;

          case 1:

            // Inverts the watched value captured when the menu opened, so the stored flag flips
            // relative to that moment.
            Prefs.setChapterViewed(context, showId + "_" + info.id, !watched);
            adapter.notifyDataSetChanged();
            break;
        }

        // Returning true for every item marks the click as handled.
        return true;
      }
    });

    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

      @Override
      public void onDismiss(PopupMenu popupMenu) {

        popupIcon.setImageResource(R.drawable.ic_expand_more);
      }
    });

    popupMenu.show();
  }

  // Saves the cast playback position every second while connected
  private static void startCastProgressPolling() {

    // The Handler takes the calling thread's looper, so the caller must run on a thread that has
    // one; the saves then run on that thread.
    final Handler handler = new Handler();
    progressRunnable = new Runnable() {

      @Override
      public void run() {

        // Once the cast session disconnects, the runnable stops reposting itself and the polling
        // ends.
        if (castManager.isConnected()) {

          try {

            int progress = (int) castManager.getCurrentMediaPosition();

            // Positions of zero are skipped, so a fresh start does not overwrite a saved resume
            // point.
            if (progress > 0) {

              Prefs.setVideoPosition(context, vkUrl, progress);
            }
          } catch (Exception e) {

            e.printStackTrace();
          }

          if (progressRunnable != null) {

            handler.postDelayed(progressRunnable, 1000);
          }
        }
      }
    };

    // A delay of zero posts the first save to the next pass of the message loop instead of running
    // it inline.
    handler.postDelayed(progressRunnable, 0);
  }
}
