// Stand-in for the Cast companion library's VideoCastNotificationService: does nothing.
package com.google.android.libraries.cast.companionlibrary.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VideoCastNotificationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
