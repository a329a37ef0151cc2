/*
 * Tests PlayerActivity. The play helper stores a video quality, starts the activity with the
 * episode extras, and waits until the static PlayerActivity.videoView has a path. The tests check
 * which file URL is chosen per quality and per subtitle language, the analytics hit, the position
 * saved on pause, and the hand-off to an external player when onError is called.
 */
package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.VideoView;

import net.quarania.android.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PlayerActivityTest extends TestSupport {

    @Before
    public void setUp() {
        TestSupport.returningUser("es");
    }

    private ActivityController<PlayerActivity> play(String video, int quality) throws Exception {
        // Quality is stored before launch: for vk101e1, 3 gives the _720 file and 0 gives _240,
        // while vk102e2 at 3 falls back to _360.
        Prefs.setVideoQuality(app, quality);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("VK", video).putExtra("ID", "Episode 1")
                .putExtra("TITLE", "Alas de Ceniza").putExtra("SCREEN", "101-1.png");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // videoView is static, so it holds the view of the most recently created player; the path
        // appears asynchronously.
        TestSupport.waitUntil(() -> shadowOf(PlayerActivity.videoView).getVideoPath() != null);
        return controller;
    }

    private String played(String video, int quality) throws Exception {
        play(video, quality);
        return shadowOf(PlayerActivity.videoView).getVideoPath();
    }

    @Test
    public void spanishPageGivesTheChosenQualityOrTheNextLowerOne() throws Exception {
        assertEquals("http://127.0.0.1:8765/videos/vk101e1_720.mp4", played("vk101e1", 3));
        assertEquals("http://127.0.0.1:8765/videos/vk101e1_240.mp4", played("vk101e1", 0));
        // vk102e2 has neither 720p nor 480p
        assertEquals("http://127.0.0.1:8765/videos/vk102e2_360.mp4", played("vk102e2", 3));
    }

    @Test
    public void englishPageScriptIsEvaluated() throws Exception {
        TestSupport.returningUser("en");
        // Under "en", the page is a script whose result is the mp-prefixed file.
        assertEquals("http://127.0.0.1:8765/videos/mp201e1.mp4", played("mp201e1", 1));
    }

    @Test
    public void keepsThePositionReportsTheViewAndOffersAnExternalPlayerOnError() throws Exception {
        ActivityController<PlayerActivity> controller = play("vk101e1", 1);
        PlayerActivity activity = controller.get();
        assertEquals("Player - Alas de Ceniza - Episode 1",
                ((GetAnalitycs) activity.getApplication()).getTracker().getSentHits().get(0).get("&cd"));

        VideoView video = PlayerActivity.videoView;
        video.start();
        // Seeking to 42000 ms and pausing must store 42000 for this video id.
        video.seekTo(42000);
        controller.pause();
        assertEquals(42000, Prefs.getVideoPosition(app, "vk101e1"));

        // handled here, so the video view adds no error dialog of its own and does not close the player
        assertTrue(activity.onError(null, 1, 0));
        // After onError the external player starts asynchronously; with quality 1 it gets the _360
        // URL.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://127.0.0.1:8765/videos/vk101e1_360.mp4", external.getData().toString());
    }
}
