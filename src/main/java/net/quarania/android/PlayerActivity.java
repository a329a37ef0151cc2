/*
 * Plays one video full-screen in landscape, resuming from a position stored per video key and
 * saving it again on pause. onCreate reads the key, id, title and screen from the intent extras
 * and wires the VideoView listeners. It then hands the key to VideoPlayerHelper, either for an
 * external player or for in-app playback. Once the video is prepared, onPrepared seeks and starts
 * it, and a one-second poller compares positions to show a loading indicator while playback
 * stalls. The views and position counters are static, so the activity and the static poller share
 * them, and each onCreate overwrites them.
 */
package net.quarania.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import net.quarania.android.utils.Prefs;

public class PlayerActivity extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    public static VideoView videoView;
    public static ImageView imageView;
    public static String videoUrl;
    public static String title;
    public static String animeId;
    public static String screen;
    private String videoKey;
    /**
     * Last nonzero playback position seen, in milliseconds; it starts as the stored resume point
     * and is used by onPrepared to seek.
     */
    private static int savedPosition;
    private Dialog errorDialog;
    private static int currentPosition;
    private static View loadingView;
    public Activity activity;
    private View decorView;
    /**
     * Copied from isPlayerAllowed; decides whether onError shows a dialog or hands off to an
     * external player.
     */
    private boolean fallbackPlayer;

    private static Runnable positionPoller;

    // Polls the playback position every second to show the loading indicator while the video stalls
    private static void startPositionPolling() {
        // The handler binds to the looper of the thread that calls this method, so every poll runs
        // on that thread.
        final Handler handler = new Handler();
        positionPoller = new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    currentPosition = videoView.getCurrentPosition();
                    // The same position twice in a row while playing means a stall: for example,
                    // readings of 42000 and then 42000 show the indicator, while a changed reading
                    // hides it. Nothing changes while paused.
                    if (savedPosition == currentPosition && videoView.isPlaying())
                        loadingView.setVisibility(View.VISIBLE);
                    else if (videoView.isPlaying())
                        loadingView.setVisibility(View.GONE);

                    // Zero readings are not stored, so a momentary zero doesn't erase the last
                    // real position.
                    if (currentPosition != 0)
                        savedPosition = currentPosition;
                    // Clearing positionPoller in onDestroy stops the loop after its current run.
                    if(positionPoller != null)
                        handler.postDelayed(positionPoller, 1000);
                }
            }
        };
        handler.postDelayed(positionPoller, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SENSOR_LANDSCAPE allows either landscape side, following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.player_view);
        activity = this;

        decorView = getWindow().getDecorView();
        videoView = (VideoView) findViewById(R.id.videoview);
        imageView = (ImageView) findViewById(R.id.video_image);
        loadingView = findViewById(R.id.video_loading);
        Bundle bundle = getIntent().getExtras();
        videoKey = bundle.getString("VK");
        animeId = bundle.getString("ID");
        title = bundle.getString("TITLE");
        screen = bundle.getString("SCREEN");
        savedPosition = Prefs.getVideoPosition(this, videoKey);

        // Extend or keep aspect ratio of video to fit screen dimensions
        if (!SettingsActivity.isVideoArEnabled(this)) {
            if (videoView != null) {
                RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        if (videoView != null) {
            // onInfo is only registered from API 17, where the render-start event hides the
            // placeholder image; older versions hide it in onPrepared instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                videoView.setOnInfoListener(this);

            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
        }

        MediaController mediacontroller = new MediaController(this);
        videoView.setMediaController(mediacontroller);
        videoView.requestFocus();

        boolean preferExternal = SettingsActivity.isVideoPlayerPreferred(this);
        fallbackPlayer = SettingsActivity.isPlayerAllowed(this);

        // isPlayerAllowed returns true, so the external-player preference alone picks external or
        // in-app playback.
        if (preferExternal && fallbackPlayer)
            new VideoPlayerHelper().openExternalPlayer(this, videoKey, animeId);
        else
            new VideoPlayerHelper().playVideo(this, videoKey, animeId);

        AppUtils.sendScreenView("Player - " + title + " - " + animeId, getApplication());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.tintStatusBar(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The error dialog is closed on pause, so it is not left showing over a paused or
        // finishing activity.
        if (errorDialog != null && errorDialog.isShowing())
            errorDialog.dismiss();
        if (videoView != null && videoView.canPause()) {
            videoView.pause();
            // The position is saved only when the view can pause, so the next launch resumes from
            // here.
            Prefs.setVideoPosition(this, videoKey, videoView.getCurrentPosition());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null)
            videoView.stopPlayback();
        // Nulling the field makes the poller's next run skip rescheduling.
        if (positionPoller != null)
            positionPoller = null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (videoView != null) {
            // Positions within 10 seconds of the end restart from zero. For example, a duration of
            // 1,200,000 ms and a saved 1,195,000 ms give 0, while a saved 1,100,000 ms is kept.
            if (savedPosition > (videoView.getDuration()-10000))
                savedPosition = 0;
            videoView.seekTo(savedPosition);
            videoView.start();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            imageView.setVisibility(View.GONE);

        startPositionPolling();
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                imageView.setVisibility(View.GONE);
                break;
        }
        // Returning true marks every info event as handled.
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (videoView != null) {
            // With in-app playback, the dialog offers to install a player. Choosing install sets
            // the external-player preference, closes this screen and opens the store listing,
            // falling back to a web link when no market handler exists.
            if (!fallbackPlayer) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.error_playback);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Prefs.setVideoPlayerSetting(getApplicationContext(), true);
                        finish();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                            e.printStackTrace();
                        }
                    }
                });
                errorDialog = AppUtils.showTintedDialog(builder, this);
            } else
                new VideoPlayerHelper().openExternalPlayer(this, videoKey, animeId);
        }

        // Returning true keeps the VideoView from showing its own error and from calling
        // onCompletion.
        return true;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied each time the window regains focus because the system clears
        // hidden navigation on user interaction; from API 16 the status bar is hidden too.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
