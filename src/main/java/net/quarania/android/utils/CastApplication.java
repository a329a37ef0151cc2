/*
 * Provides one lazily created cast manager shared across the whole process, and builds MediaInfo
 * descriptions for playing episodes on a cast device. getCastManager creates the manager on its
 * first call and returns the same instance after that. buildMediaInfo packs titles and two images
 * into movie metadata for a buffered mp4 stream.
 */
package net.quarania.android.utils;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class CastApplication extends Application {

    /**
     * Static, so the manager outlives any single activity and lasts as long as the process does.
     */
    private static com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager;

    /**
     * Initialize or get the cast manager instance.
     * @param context Context used to initialize the manager
     * @return cast manager instance
     */
    public static com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager getCastManager(Context context) {
        // Only the first call builds the configuration and initializes the manager; the context
        // passed on later calls is not used for setup.
        if (castManager == null) {
            com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration castConfiguration =
                    new com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration.Builder("YOUR_CAST_APP_ID")
                            .enableAutoReconnect()
                            .enableLockScreen()
                            .enableNotification()
                            .setCastControllerImmersive(false)
                            .setNextPrevVisibilityPolicy(1)
                            .addNotificationAction(1, true)
                            .addNotificationAction(4, true)
                            .build();
            castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.initialize(
                    context, castConfiguration);
        }

        // This is applied on every call, not only when the manager is created.
        castManager.setStopOnDisconnect(true);
        return castManager;
    }

    /**
     * Build google cast MediaInfo.
     * @param title       Episode title
     * @param subtitle    Episode subtitle
     * @param url         Video URL
     * @param cover       URL to image
     * @param bigImage    URL to big image
     */
    public static MediaInfo buildMediaInfo(String title, String subtitle, String url,
                                           String cover, String bigImage) {

        // The studio field is fixed to the app name for every item.
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, "QuaraNia");
        // Images are added in a fixed order: the big image first, then the cover.
        movieMetadata.addImage(new WebImage(Uri.parse(bigImage)));
        movieMetadata.addImage(new WebImage(Uri.parse(cover)));

        // The video URL serves as the content ID, and the stream is declared buffered with an mp4
        // content type.
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .build();
    }
}
