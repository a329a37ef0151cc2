/*
 * Resolves a playable video address for an episode and hands it to the in-app player, an external
 * player, the system download manager or a cast session. Each action fetches a host page for the
 * video id with OkHttp, passes the body to extractVideoUrl on the callback thread, and posts most
 * UI work back through a Handler on the main looper. extractVideoUrl picks its strategy by
 * subtitle language. For "en" it evaluates an eval(...) expression with Rhino, with a WebView
 * fallback. For other languages it reads quality-specific URLs from an embedded playerParams
 * object. Results pass between steps through static fields, so overlapping calls share cachedPath,
 * evalResult and evalLatch. Several actions read static fields of PlayerActivity, AnimeActivity
 * and EpisodeFragment, which must be set before they are called.
 */
package net.quarania.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.squareup.picasso.Picasso;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quarania.android.utils.CastApplication;
import net.quarania.android.utils.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Instances hold no fields. The four actions share the fetch, extract and post-back flow, and
 * everything else is static.
 */
@SuppressWarnings("unused")
class VideoPlayerHelper {

    /**
     * cachedPath holds the local URI found by the latest successful isDownloaded, and the caller
     * reads it straight after. evalResult receives the value that the WebView script passes back.
     */
    private static String cachedPath, evalResult;
    /**
     * A new latch with a count of 1 is created for each WebView evaluation. The bridge callback
     * counts it down, and the waiting thread gives up after one second.
     */
    private static CountDownLatch evalLatch;

    /**
     * Scans only successful downloads for one titled with the anime title, " - " and title. On a
     * match it stores the local URI in cachedPath and returns true. The cursor is closed on every
     * path that had one. For a file saved by downloadVideo to match, title must be the episode
     * label, a space and the episode text used there.
     */
    private static boolean isDownloaded(Context context, String title) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String cachedTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                String cachedFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (cachedTitle.equals(AnimeActivity.animeTitle + " - " + title)) {
                    cachedPath = cachedFile;
                    Log.e("checkLocal", "Playing file from local storage: " + cachedFile);
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            return false;
        } else {
            return false;
        }
    }

    /**
     * Expects {"status":200,"result":{"url":...}}. Any other status, a missing key or malformed
     * JSON gives null, and the exception is logged.
     */
    private static String parseJsonUrl(String json) {
        String url = null;
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                    Log.e("URL", jsonObject.getJSONObject("result").getString("url"));
                    url = jsonObject.getJSONObject("result").getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Returns null for a null body. Language "en" goes to evaluateScriptUrl. Every other language
     * parses the playerParams object embedded in the page.
     */
    private static String extractVideoUrl(final Context context, String html) {
        String url = null;
        if (html == null) {
            return null;
        } else if ("ua".equals("uh")) {
            url = parseJsonUrl(html);
        } else if (Prefs.getSubsLanguage(context).equals("en")) {
            url = evaluateScriptUrl(context, html);
        } else {
            // Captures everything between the braces of "var playerParams = {...};" and puts the
            // braces back so the text parses as a JSON object. The dot does not match line breaks,
            // so the object must sit on one line. The greedy capture runs to the last "};" on that
            // line.
            String playerParams = "var playerParams = \\{(.*)\\};";
            Pattern pattern = Pattern.compile(playerParams);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                playerParams = "{" + matcher.group(1) + "}";
            } else {
                playerParams = null;
            }
            if (playerParams != null) {
                // Quality 0 skips straight to the 240p lookup. Qualities 1, 2 and 3 start at 360p,
                // 480p and 720p and fall through to lower ones. Any other value returns null
                // without a lookup.
                int quality = Prefs.getVideoQuality(context);
                try {
                    JSONObject jsonObject = new JSONObject(playerParams);
                    // Only the first entry of the params array is read. A missing array or entry
                    // throws JSONException, which is logged and leaves url null.
                    jsonObject = jsonObject.getJSONArray("params").getJSONObject(0);
                    // a missing quality falls through to the next lower one, ending at 240p
                    switch (quality) {
                        case 0:
                            break;
                        // For example, quality 3 with only url480 and url240 present returns
                        // url480.
                        case 3:
                            if (jsonObject.has("url720")) {
                                Log.e("URL720", jsonObject.getString("url720"));
                                return jsonObject.getString("url720");
                            }
                        case 2:
                            if (jsonObject.has("url480")) {
                                Log.e("URL480", jsonObject.getString("url480"));
                                return jsonObject.getString("url480");
                            }
                        // A miss here hits the break and continues to the 240p lookup after the
                        // switch. For example, quality 1 with no url360 but a url240 returns
                        // url240.
                        case 1:
                            if (jsonObject.has("url360")) {
                                Log.e("URL360", jsonObject.getString("url360"));
                                return jsonObject.getString("url360");
                            }
                            break;
                        default:
                            // url is still null at this point.
                            return url;
                    }
                    // Reached only from case 0 or from a chain that found none of the higher
                    // qualities. Without url240 the result stays null.
                    if (jsonObject.has("url240")) {
                        Log.e("URL240", jsonObject.getString("url240"));
                        url = jsonObject.getString("url240");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    /**
     * Takes the argument of the first eval(...) in the page; the greedy capture stretches to the
     * last ")" on that line. Evaluates it as a script expression, then pulls the text between
     * file":" and ","image out of the result. Returns null when there is no eval call or when the
     * WebView path gives nothing in time.
     */
    private static String evaluateScriptUrl(final Context context, String html) {
        String url;
        if (html == null) {
            url = null;
        } else {
            String eval = "eval\\((.*)\\)";
            Pattern pattern = Pattern.compile(eval);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                url = matcher.group(1);
            } else {
                url = null;
            }

            if (url != null) {
                // the page's script gets the standard objects alone, none of which reach Java
                org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
                // ES6 lets newer syntax in the page's expression parse.
                rhino.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
                try {
                    ScriptableObject scope = rhino.initSafeStandardObjects();
                    // Assigning the expression to js lets its value be read back from the scope. A
                    // script error goes to the catch block.
                    rhino.evaluateString(scope, "var js = " + url + ";", "eval", 1, null);
                    url = scope.get("js").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // fall back to evaluating the script in a WebView, waiting up to one second
                    final Activity activity = (Activity) context;
                    // Created before the runnable is posted so that the bridge callback counts
                    // down this call's latch.
                    evalLatch = new CountDownLatch(1);
                    final String script = url;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
                        public void run() {
                            // below 17 the bridge would expose every public method, reflection included
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                                return;
                            final WebView wv = new WebView(activity);
                            // The expression is evaluated as the argument of the bridge method, so
                            // its value arrives as onEval's result.
                            String jseval = "javascript:android.onEval(" + script + ")";
                            wv.getSettings().setJavaScriptEnabled(true);
                            // Exposed to page script under the name android. From API 17 only
                            // methods annotated with @JavascriptInterface can be called from
                            // script.
                            wv.addJavascriptInterface(new Object() {

                                @JavascriptInterface
                                public void onEval(String result) {
                                    evalResult = result;
                                    try {
                                        evalLatch.countDown();
                                    } catch (Exception e) {
                                        // ignored
                                    }
                                    // Bridge methods run off the UI thread, so destroying the
                                    // WebView is posted back to it.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            wv.destroy();
                                        }
                                    });
                                }
                            }, "android");
                            wv.loadUrl(jseval);
                        }
                    });
                    try {
                        // A timeout gives null. A result that arrives after the timeout still
                        // lands in evalResult but this call never uses it. On interrupt, url keeps
                        // the raw expression text and goes on to the match below.
                        url = evalLatch.await(1, TimeUnit.SECONDS) ? evalResult : null;
                    } catch (InterruptedException e1) {
                        // ignored
                    }
                } finally {
                    // Pairs with Context.enter() on every path, after the Rhino success and after
                    // the WebView fallback.
                    org.mozilla.javascript.Context.exit();
                }
                if (url != null) {
                    // Greedy capture between file":" and ","image. For example,
                    // {"file":"X","image":"Y"} yields X. Without a match, the whole evaluated text
                    // is returned.
                    String fetchUrl = "file\":\"(.*)\",\"image";
                    pattern = Pattern.compile(fetchUrl);
                    matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        url = matcher.group(1);
                    }
                }
            }
        }
        return url;
    }

    /**
     * A local download takes priority, and its path and screenshot are applied directly to
     * PlayerActivity's static views. Otherwise the page is fetched asynchronously and the result
     * is applied on the main thread. A null address or a network failure shows a toast and
     * finishes the context when it is a PlayerActivity.
     */
    @SuppressWarnings("ConstantConditions")
    void playVideo(final Context context, final String videoId, String episode) {

        if (isDownloaded(context, episode)) {
            // "es" chooses the Spanish screenshot base and every other language the English one.
            // PlayerActivity.screen is appended to it.
            int resString = Prefs.getSubsLanguage(context).equals("es") ? R.string.screen_cache_es : R.string.screen_cache_en;
            Picasso.with(context).load(context.getString(resString) + PlayerActivity.screen).into(PlayerActivity.imageView);
            PlayerActivity.videoUrl = cachedPath;
            PlayerActivity.videoView.setVideoPath(cachedPath);
        } else {

            // "en" uses the mpu_url template and every other language the vk_url one, each
            // formatted with videoId. This matches the parser that extractVideoUrl picks by the
            // same language.
            final String url = (Prefs.getSubsLanguage(context).equals("en")) ? context.getString(R.string.mpu_url, videoId) : context.getString(R.string.vk_url, videoId);

            final Request.Builder builder = new Request.Builder().url(url);
            builder.header("User-Agent", context.getString(R.string.user_agent));
            final Request request = builder.get().build();

            // A new client is created on each call.
            final OkHttpClient client = new OkHttpClient();
            // enqueue callbacks run off the main thread, so views and toasts are reached through
            // this handler.
            final Handler handler = new Handler(context.getMainLooper());

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                    // Reads the whole body and runs extraction on the callback thread, including
                    // the WebView wait of up to one second.
                    final String url = extractVideoUrl(context, response.body().string());
                    if (url != null) {
                        int resString = Prefs.getSubsLanguage(context).equals("es") ? R.string.screen_cache_es : R.string.screen_cache_en;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(context).load(context.getString(resString) + PlayerActivity.screen).into(PlayerActivity.imageView);
                                PlayerActivity.videoUrl = url;
                                PlayerActivity.videoView.setVideoPath(url);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getText(R.string.broken_video), Toast.LENGTH_SHORT).show();
                                if (context instanceof PlayerActivity) {
                                    ((PlayerActivity) context).finish();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                            if (context instanceof PlayerActivity) {
                                ((PlayerActivity) context).finish();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Launches an ACTION_VIEW intent typed video/mp4, with the local file when one exists and
     * otherwise the resolved address. A progress dialog covers the fetch. If no app handles the
     * intent, in-app playback is used instead.
     */
    @SuppressWarnings("ConstantConditions")
    void openExternalPlayer(final Context context, final String videoId, final String episode) {

        // Only these two lookups decide whether the player-specific extras are added. The third
        // lookup's result is not used.
        boolean playerIsInstalledPro = SettingsActivity.isPackageInstalled("com.mxtech.videoplayer.pro", context);
        boolean playerIsInstalledFree = SettingsActivity.isPackageInstalled("com.mxtech.videoplayer.ad", context);
        SettingsActivity.isPackageInstalled("com.inisoft.mediaplayer.a", context);

        final Intent intentPlayer = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows the intent to start from a non-Activity context.
        intentPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (playerIsInstalledPro || playerIsInstalledFree) {
            intentPlayer.putExtra("secure_uri", true);
            intentPlayer.putExtra("return_result", true);
            intentPlayer.putExtra("title", EpisodeFragment.title + " - " + EpisodeFragment.episodeId);
        }
        // With no package set, the system picks the app that handles the intent.
        intentPlayer.setPackage(null);
        if (isDownloaded(context, episode)) {
            intentPlayer.setDataAndType(Uri.parse(cachedPath), "video/mp4");
            context.startActivity(intentPlayer);
            AppUtils.sendScreenView("External - " + EpisodeFragment.title + " - " + EpisodeFragment.episodeId, (Application) context.getApplicationContext());

        } else {

            ProgressDialog dialog;
            try {
                // Showing the dialog throws BadTokenException when the window is gone. That case
                // and a finishing activity both continue without a dialog, which the null checks
                // below handle.
                dialog = !((Activity) context).isFinishing() ? ProgressDialog.show(context, null, context.getString(R.string.ccl_loading), true, true) : null;
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                dialog = null;
            }
            final ProgressDialog progress = dialog;

            final String url = (Prefs.getSubsLanguage(context).equals("en")) ? context.getString(R.string.mpu_url, videoId) : context.getString(R.string.vk_url, videoId);

            Request.Builder builder = new Request.Builder().url(url);
            builder.header("User-Agent", context.getString(R.string.user_agent));
            Request request = builder.get().build();

            final OkHttpClient client = new OkHttpClient();
            final Handler handler = new Handler(context.getMainLooper());

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                    final String url = extractVideoUrl(context, response.body().string());
                    if (url != null) {
                        // The intent was built before the fetch, so its extras stay and only the
                        // data and type are set here.
                        intentPlayer.setDataAndType(Uri.parse(url), "video/mp4");
                        // Unlike the failure paths, this dismissal and the activity start run on
                        // the HTTP callback thread, not through the handler.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        try {
                            context.startActivity(intentPlayer);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // Falls back to the in-app player, which checks for a local file and
                            // fetches the page again.
                            playVideo(context, videoId, episode);

                        }
                        AppUtils.sendScreenView("External - " + EpisodeFragment.title + " - " + EpisodeFragment.episodeId, (Application) context.getApplicationContext());
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                                Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Resolves the address and queues it with the system DownloadManager under Downloads as the
     * anime title, " - ", the episode label, a space and the episode, plus ".mp4". The same text
     * without ".mp4" becomes the download title that isDownloaded matches. Then it reports a
     * Download event with the current quality setting as its value.
     */
    @SuppressWarnings("ConstantConditions")
    void downloadVideo(final Context context, String videoId, final String episode) {

        // context must be an Activity. No dialog is shown while it is finishing, and every later
        // dismissal checks for null.
        final ProgressDialog progress = !((Activity) context).isFinishing() ? ProgressDialog.show(context, null, context.getString(R.string.ccl_loading), true, true) : null;

        final String url = (Prefs.getSubsLanguage(context).equals("en")) ? context.getString(R.string.mpu_url, videoId) : context.getString(R.string.vk_url, videoId);

        Request.Builder builder = new Request.Builder().url(url);
        builder.header("User-Agent", context.getString(R.string.user_agent));
        Request request = builder.get().build();

        final OkHttpClient client = new OkHttpClient();
        final Handler handler = new Handler(context.getMainLooper());

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                final String url = extractVideoUrl(context, response.body().string());
                if (url != null) {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
                    downloadRequest.setTitle(AnimeActivity.animeTitle + " - " + context.getString(R.string.episode) + " " + episode);
                    downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, AnimeActivity.animeTitle + " - " + context.getString(R.string.episode) + " " + episode + ".mp4");
                    // enqueue only schedules the transfer. The row counts as successful, which
                    // isDownloaded filters on, only after the download completes.
                    downloadManager.enqueue(downloadRequest);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Sent from the callback thread right after the toast is posted, whether or
                    // not the download later succeeds.
                    AppUtils.sendEvent("Download",AnimeActivity.animeTitle, episode, Prefs.getVideoQuality(context), (Application) context.getApplicationContext());
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Builds cast media from the resolved address, with uploader and cache appended to
     * per-language base strings. It then opens the cast controller at position, which is passed
     * through unchanged.
     */
    void castVideo(final Context context, String videoId, final String subtitle, final String title, final String uploader, final String cache, final int position) {

        final ProgressDialog progress = !((Activity) context).isFinishing() ? ProgressDialog.show(context, null, context.getString(R.string.ccl_loading), true, true) : null;
        final String url = (Prefs.getSubsLanguage(context).equals("en")) ? context.getString(R.string.mpu_url, videoId) : context.getString(R.string.vk_url, videoId);

        Request.Builder builder = new Request.Builder().url(url);
        builder.header("User-Agent", context.getString(R.string.user_agent));
        Request request = builder.get().build();

        final OkHttpClient client = new OkHttpClient();
        final Handler handler = new Handler(context.getMainLooper());

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                final String url = extractVideoUrl(context, response.body().string());
                if (url != null) {
                    VideoCastManager mCastManager = CastApplication.getCastManager(context);
                    int resUploads;
                    int resCache;
                    // "es" picks the Spanish bases and every other language the English ones,
                    // mirroring playVideo's screenshot choice.
                    if (Prefs.getSubsLanguage(context).equals("es")) {
                        resUploads = R.string.ua_uploads_es;
                        resCache = R.string.screen_cache_es;
                    } else {
                        resUploads = R.string.ua_uploads_en;
                        resCache = R.string.screen_cache_en;
                    }
                    MediaInfo mSelectedMedia = CastApplication.buildMediaInfo(title, subtitle, url, context.getString(resUploads) + uploader, context.getString(resCache) + cache);
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Runs on the HTTP callback thread, like the dialog dismissal just before it.
                    mCastManager.startVideoCastControllerActivity(context, mSelectedMedia, position, true);
                    AppUtils.sendScreenView("Cast - " + EpisodeFragment.title + " - " + EpisodeFragment.episodeId, (Application) context.getApplicationContext());
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            // A missing address shows broken_video here, while a network failure
                            // shows error.
                            Toast.makeText(context, context.getText(R.string.broken_video), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
