package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quarania.android.utils.JsonParser;
import net.quarania.android.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AnimeActivityTest extends TestSupport {
    private AnimeActivity activity;

    @Before
    public void setUp() {
        // Each test starts from TestSupport.returningUser with "es"; the English test calls it
        // again with "en".
        TestSupport.returningUser("es");
    }

    @After
    public void tearDown() {
        // The cast device one test selects would otherwise stay selected for the next test; the
        // null check covers runs that never created the manager.
        if (VideoCastManager.getInstance() != null) {
            VideoCastManager.getInstance().onDeviceSelected(null);
        }
    }

    /**
     * Returns the list of the first fragment of the given class. The cast assumes that fragment is
     * a ListFragment, and an AssertionError is thrown when no fragment matches.
     */
    private ListView list(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((android.support.v4.app.ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no " + type);
    }

    private ListView open(String pid, String title) throws Exception {
        start(pid, title);
        // getChildCount counts rows actually laid out, so the episode rows can be tapped; the info
        // list only needs adapter items.
        TestSupport.waitUntil(() -> list(EpisodeFragment.class).getChildCount() > 0 && list(AnimeInfoFragment.class).getCount() > 0);
        return list(EpisodeFragment.class);
    }

    private void start(String pid, String title) {
        Intent intent = new Intent(app, AnimeActivity.class).putExtra("ANIME_PID", pid)
                .putExtra("ANIME_TITLE", title).putExtra("ANIME_COVER", pid + ".png");
        // setup drives the activity through create, start, resume and visible, so the pager has
        // created its fragments.
        activity = Robolectric.buildActivity(AnimeActivity.class, intent).setup().get();
    }

    private void tapFirstEpisode() throws Exception {
        ListView episodes = list(EpisodeFragment.class);
        // Clicks the first visible row at position 0, which in the default order is the newest
        // episode.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
    }

    @Test
    public void showsDetailsAndEpisodesNewestFirst() throws Exception {
        ListView episodes = open("101", "Alas de Ceniza");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < episodes.getCount(); i++) {
            numbers.add(((JsonParser.EpisodeInfo) episodes.getAdapter().getItem(i)).id);
        }
        // Episodes of 101 must come newest first: 3, 2, 1.
        assertEquals(Arrays.asList("3", "2", "1"), numbers);

        ListView info = list(AnimeInfoFragment.class);
        // Row 0 of the info adapter holds the Status and Type views.
        View details = info.getAdapter().getView(0, null, info);
        assertEquals("Status: En emisión", ((TextView) details.findViewById(R.id.Status)).getText().toString());
        assertEquals("Type: Serie", ((TextView) details.findViewById(R.id.Type)).getText().toString());
    }

    @Test
    public void detailsThatDoNotArriveShowTheErrorState() throws Exception {
        // serveOnly makes the server answer with this HTML. It does not parse as JSON, so the info
        // page must show its error view.
        serveOnly("<html><body>Service unavailable</body></html>");
        start("101", "Alas de Ceniza");
        // Two getParent calls climb from the list to the page root that holds the error and retry
        // views.
        View info = (View) list(AnimeInfoFragment.class).getParent().getParent();
        TestSupport.waitUntil(() -> info.findViewById(R.id.error).getVisibility() == View.VISIBLE);

        // JSON, but without the anime
        serveOnly("{}");
        // Retry requests again; "{}" now parses but holds no anime, so the error view must return.
        info.findViewById(R.id.retry_button).performClick();
        TestSupport.waitUntil(() -> info.findViewById(R.id.error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingAnEpisodeMarksItWatchedAndPlaysAfterTheAd() throws Exception {
        open("101", "Alas de Ceniza");
        tapFirstEpisode();
        // Watched keys are pid_episode, so episode 3 of anime 101 is "101_3"; the flag is already
        // set when the tap returns, before the player starts.
        assertTrue(Prefs.isChapterViewed(app, "101_3"));

        // The player starts later than the tap, after the ad, so the test polls for the started
        // intent.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("vk101e3", play.getStringExtra("VK"));
        assertEquals("Episode 3", play.getStringExtra("ID"));
        // SCREEN is pid-episode plus ".png": "101-3.png".
        assertEquals("101-3.png", play.getStringExtra("SCREEN"));
    }

    @Test
    public void connectedCastDeviceGetsTheVideo() throws Exception {
        open("101", "Alas de Ceniza");
        // With a device selected, the tap sends media to the cast manager instead of starting
        // PlayerActivity.
        VideoCastManager.getInstance().onDeviceSelected("Living room");
        tapFirstEpisode();

        TestSupport.waitUntil(() -> VideoCastManager.getInstance().getRemoteMediaInformation() != null);
        MediaInfo media = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertEquals("http://127.0.0.1:8765/videos/vk101e3_360.mp4", media.getContentId());
        // The content is the _360 file, and the image URL carries the "es" language folder.
        assertEquals("http://127.0.0.1:8765/screens/es/101-3.png", media.getMetadata().getImages().get(0).getUrl().toString());
    }

    @Test
    public void externalPlayerGetsTheAlternateServerInEnglish() throws Exception {
        TestSupport.returningUser("en");
        // commit writes synchronously, so the preference is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SETTING_VIDEO_PLAYER", true).commit();
        open("201", "Iron Harbor");
        // oldest first, so the first row is episode 1, which has an alternate server
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EPISODE_SORT", true).commit();
        // The activity is closed and reopened so the new EPISODE_SORT value is read when the list
        // is built.
        activity.finish();
        ListView episodes = open("201", "Iron Harbor");
        assertEquals("1", ((JsonParser.EpisodeInfo) episodes.getAdapter().getItem(0)).id);
        tapFirstEpisode();

        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/mp4", external.getType());
        // The external player gets the dr-prefixed file for episode 1 of 201, with the type set to
        // video/mp4.
        assertEquals("http://127.0.0.1:8765/videos/dr201e1.mp4", external.getData().toString());
    }

    @Test
    public void episodeMenuDownloadsAndTogglesWatched() throws Exception {
        // A package named com.google.android.gms is installed in the shadow package manager and
        // the storage permission is granted before the activity opens, so the download menu runs
        // with both present.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListView episodes = open("101", "Alas de Ceniza");

        episodes.getChildAt(0).findViewById(R.id.popupMenu).performClick();
        TestSupport.clickPopupItem(app.getString(R.string.menu_download));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download may be enqueued off the calling thread, so the test waits for exactly one
        // request.
        TestSupport.waitUntil(() -> shadowOf(manager).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://127.0.0.1:8765/videos/vk101e3_360.mp4", shadowOf(request).getUri().toString());
        // The download title is the anime title, " - ", then the episode label.
        assertEquals("Alas de Ceniza - Episode 3", shadowOf(request).getTitle().toString());

        // A menu click dismisses the popup, so it is opened again before each item; marking and
        // then unmarking toggles the same "101_3" key.
        episodes.getChildAt(0).findViewById(R.id.popupMenu).performClick();
        TestSupport.clickPopupItem(app.getString(R.string.menu_mark_watched));
        assertTrue(Prefs.isChapterViewed(app, "101_3"));
        episodes.getChildAt(0).findViewById(R.id.popupMenu).performClick();
        TestSupport.clickPopupItem(app.getString(R.string.menu_unmark_watched));
        assertFalse(Prefs.isChapterViewed(app, "101_3"));
    }
}
