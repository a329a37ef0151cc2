/*
 * Background service that polls the API for new episodes of the user's favorites. onCreate
 * schedules a repeating RTC_WAKEUP alarm that starts this same service, at least every 60 minutes.
 * Each alarm delivery reaches onStartCommand, which runs checkUpdates. checkUpdates sends the
 * favorite ids and the stored last-update time; a non-empty "updates" array produces one
 * notification, and then the last-update time is stored. onDestroy cancels the alarm. The alarm
 * manager and pending intents live in static fields shared by these steps.
 */
package net.quarania.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    private static AlarmManager alarmManager;

    private static Intent targetIntent;
    private static PendingIntent alarmIntent;
    private static PendingIntent contentIntent;

    private static void checkUpdates(final Context context) {
        // A stored 0 is replaced through updateLastUpdateTime before it is read into the lst
        // parameter below.
        if(net.quarania.android.utils.Prefs.getLastUpdate(context) == 0) {
            net.quarania.android.utils.Prefs.updateLastUpdateTime(context);
        }

        List<String> mFavorites = net.quarania.android.utils.FavoritesManager.getFavorites(context);
        // With no favorites no request is made and the stored time is left unchanged.
        if(mFavorites.size() == 0) {
            return;
        }

        HttpUrl.Builder urlBuilder = AppUtils.buildApiParams(context);
        urlBuilder.addQueryParameter("t", Integer.toString(6));
        urlBuilder.addQueryParameter("lst", Long.toString(net.quarania.android.utils.Prefs.getLastUpdate(context)));

        for (String id : mFavorites) {
            // Each favorite becomes its own repeated parameter; favorites "a" and "b" give
            // id[]=a&id[]=b.
            urlBuilder.addQueryParameter("id[]", id);
        }

        Request updatesRequest = new Request.Builder()
            .url(urlBuilder.build())
            .get().build();

        new OkHttpClient()
            .newCall(updatesRequest)
            .enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        JSONArray updateList = (JSONArray) jsonObject.get("updates");

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setSmallIcon(R.drawable.ic_notification);
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

                        // An empty list posts nothing and leaves the stored time unchanged, so the
                        // next poll asks from the same lst.
                        if(updateList.length() != 0) {
                            if(updateList.length() == 1) {
                                // A single update opens AnimeActivity for that item, passing its
                                // id, title and cover as extras.
                                JSONObject updateItem = (JSONObject) updateList.get(0);
                                String titleItem = updateItem.getString("name");
                                String detailText = updateItem.getString("episode");

                                String uId = updateItem.getString("id");
                                String coverUrl = updateItem.getString("cover");

                                mBuilder.setContentTitle(context.getString(R.string.new_update));
                                mBuilder.setContentText(context.getString(R.string.update_item, titleItem, detailText));

                                targetIntent = new Intent(context, AnimeActivity.class);
                                targetIntent.putExtra("ANIME_PID", uId);
                                targetIntent.putExtra("ANIME_TITLE", titleItem);
                                targetIntent.putExtra("ANIME_COVER", coverUrl);
                            } else {
                                // Several updates show their count in the title and one inbox line
                                // per item, and opening it goes to FavoriteActivity.
                                mBuilder.setContentTitle(context.getString(R.string.new_updates, Integer.toString(updateList.length())));
                                mBuilder.setContentText(context.getString(R.string.app_name));

                                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                for (int i = 0; i < updateList.length(); i++) {
                                    JSONObject updateItem = (JSONObject) updateList.get(i);
                                    String titleItem = updateItem.getString("name");
                                    String detailText = updateItem.getString("episode");

                                    String notification = context.getString(R.string.update_item, titleItem, detailText);

                                    inboxStyle.addLine(notification);
                                }
                                mBuilder.setStyle(inboxStyle);

                                targetIntent = new Intent(context, FavoriteActivity.class);
                            }

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent parentIntent = new Intent(context, MainActivity.class);
                                // getActivities places MainActivity beneath the target, so Back
                                // from the opened screen lands on the main screen.
                                // FLAG_UPDATE_CURRENT refreshes the extras of any earlier pending
                                // intent with request code 0.
                                contentIntent = PendingIntent.getActivities(context, 0, new Intent[] {parentIntent, targetIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            mBuilder.setContentIntent(contentIntent);

                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // A fixed notification id of 0 makes each new update replace the
                            // previous notification instead of adding another.
                            mNotificationManager.notify(0, mBuilder.build());

                            // Update once last time needed notifications have been sent
                            net.quarania.android.utils.Prefs.updateLastUpdateTime(context);
                        }
                    } catch (JSONException e) {
                        // A malformed response posts nothing and keeps the stored time, so the
                        // same range is asked for again on the next alarm.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e("checkUpdates", "onFailure: "+e);
                }
            });
    }

    @Override
    public void onCreate() {
        // The interval is in minutes and raised to at least 60. For example, 30 becomes 60, giving
        // 60 * 60 * 1000 = 3,600,000 ms between alarms. The first trigger is the current time, so
        // a check runs right away.
        int interval = SettingsActivity.getUpdateInterval(this);
        if(interval < 60) {
            interval = 60;
        }

        Calendar calendar = Calendar.getInstance();

        Intent serviceIntent = new Intent(this, NotificationService.class);
        // The alarm's pending intent targets this service, so each alarm reaches onStartCommand
        // and runs checkUpdates.
        alarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval * 60 * 1000, alarmIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The application context is passed because the network callback that uses it outlives
        // this call.
        checkUpdates(getApplicationContext());

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and schedules the alarm again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(alarmManager != null) {
            // Cancelling the alarm stops polling until the service is started again, for example
            // by MainActivity when notifications are enabled.
            alarmManager.cancel(alarmIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }
}
