/*
 * Downloads the file named by the "url" extra through the system DownloadManager into the app's
 * external downloads directory. When the matching completion broadcast arrives, it opens the file
 * with an APK install prompt if the download succeeded. onHandleIntent sets downloadId and
 * manager, and the receiver and onDownloadComplete read them later. The receiver lives on the
 * application context because the IntentService finishes as soon as onHandleIntent returns, long
 * before the download does.
 */
package net.quarania.android.updater;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import net.quarania.android.R;

public class DownloadService extends IntentService {

    /**
     * Stays -1 until enqueue assigns the real download ID.
     */
    private long downloadId = -1L;
    private DownloadManager manager;
    String url;
    String fileName;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        // Keeps the text after the last slash; a URL ending in /builds/app.apk gives app.apk.
        fileName = url.substring(url.lastIndexOf("/")+1, url.length());

        // Prepare the download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(getApplicationContext(),
                Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(getString(R.string.app_name));

        // Enqueue the download on DownloadManager
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue only queues the job and returns its ID; the download runs in the system download
        // service, so this method returns right away.
        downloadId = manager.enqueue(request);

        // Registering on the application context keeps the receiver alive after the service stops.
        getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Broadcast receiver called once update download is complete.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completion broadcasts for other downloads carry other IDs and are ignored here.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId)
                return;
            onDownloadComplete();
            // The receiver removes itself after the first matching completion, so it handles one
            // download only.
            getApplicationContext().unregisterReceiver(this);
        }
    };

    /**
     * Check update download status.
     * If the update download was a success, install it.
     */
    private void onDownloadComplete() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);

        // With no row for the ID, moveToFirst is false and nothing is installed; the cursor is
        // still closed below.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {

                // Retrieve the local URI of the downloaded file
                String localUri = cursor.getString(cursor.getColumnIndex
                        (DownloadManager.COLUMN_LOCAL_URI));
                // The local URI is turned into a plain file path, which installApk turns back into
                // a file URI.
                File apkFile = new File(Uri.parse(localUri).getPath());
                installApk(apkFile);
            }
        }
        cursor.close();
    }

    /**
     * Triggers update installation prompt.
     */
    protected void installApk(File apkFile) {
        // ACTION_VIEW with the package-archive MIME type opens the installer; NEW_TASK is needed
        // because a service has no activity task to start into.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
