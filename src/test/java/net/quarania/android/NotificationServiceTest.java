/*
 * Tests NotificationService's check for new episodes of favorites. The check helper favorites the
 * given ids, stores a LAST_UPDATE value, runs the service once and returns the single posted
 * notification. The tests then read the notification's title and text, and the last intent in its
 * content PendingIntent, which decides what a tap opens.
 */
package net.quarania.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import net.quarania.android.utils.FavoritesManager;
import net.quarania.android.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationServiceTest extends TestSupport {

    @Before
    public void setUp() {
        TestSupport.returningUser("es");
    }

    /**
     * Waits for both the notification and a stored last-update time past the given one, so the
     * service's work has finished.
     */
    private Notification check(long lastUpdate, String... favorites) throws Exception {
        for (String id : favorites) {
            FavoritesManager.toggleFavorite(id, app);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_UPDATE", lastUpdate).commit();
        // Runs one start command with flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the time is stored after the notification is posted, on OkHttp's thread
        TestSupport.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1 && Prefs.getLastUpdate(app) > lastUpdate);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Intent target(Notification notification) {
        // the target is stacked on MainActivity
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one a tap opens.
        return intents[intents.length - 1];
    }

    @Test
    public void oneNewEpisodeOpensItsAnime() throws Exception {
        // only episode 2 of 106 came out after 2016-02-20
        Notification notification = check(1455926400L, "106", "102");
        assertEquals(app.getString(R.string.new_update), shadowOf(notification).getContentTitle().toString());
        assertEquals("Guardianes del Reloj - Episode 2", shadowOf(notification).getContentText().toString());
        Intent anime = target(notification);
        assertEquals(AnimeActivity.class.getName(), anime.getComponent().getClassName());
        assertEquals("106", anime.getStringExtra("ANIME_PID"));
    }

    @Test
    public void severalNewEpisodesOpenTheFavorites() throws Exception {
        // An earlier LAST_UPDATE counts four new episodes across 101 and 106; several episodes
        // give a count title and open the favorites list.
        Notification notification = check(1452500000L, "101", "106");
        assertEquals("4 new episodes", shadowOf(notification).getContentTitle().toString());
        assertEquals(FavoriteActivity.class.getName(), target(notification).getComponent().getClassName());
    }
}
