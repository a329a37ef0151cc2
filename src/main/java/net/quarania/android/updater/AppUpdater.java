/*
 * Checks once, from its constructor, whether the API reports a newer build. It builds a GET
 * request from AppUtils.buildApiParams, enqueues it with OkHttp and parses the body as JSON on
 * OkHttp's thread. When the JSON has an "update" key, the URL and an optional message go into a
 * Bundle, and UpdateDialogFragment is shown on the UI thread under the tag "update". Network
 * failures and bodies that are not JSON show nothing.
 */
package net.quarania.android.updater;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;

import net.quarania.android.AppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the API whether a newer version exists (buildApiParams sends the version code) and, when
 * the answer names one, offers it with UpdateDialogFragment.
 */
public class AppUpdater {

    public AppUpdater(final AppCompatActivity activity) {
        Request request = new Request.Builder().url(AppUtils.buildApiParams(activity).build()).get().build();

        // enqueue returns at once, so the constructor never waits and the callback runs off the
        // main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.has("update")) {
                        final Bundle args = new Bundle();
                        args.putString("url", json.getString("update"));
                        // optString yields an empty string when updateMessage is absent, so the
                        // dialog always gets a string.
                        args.putString("updateMessage", json.optString("updateMessage"));
                        // Fragment transactions must run on the main thread, so the dialog is
                        // posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have started closing while the request was in
                                // flight; in that case no dialog is shown.
                                if (!activity.isFinishing()) {
                                    UpdateDialogFragment dialog = new UpdateDialogFragment();
                                    dialog.setArguments(args);
                                    dialog.show(activity.getSupportFragmentManager(), "update");
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, such as an HTML error page, is only logged.
                    e.printStackTrace();
                }
                response.body().close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }
}
