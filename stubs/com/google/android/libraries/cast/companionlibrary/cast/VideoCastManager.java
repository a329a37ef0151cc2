// Stand-in for the Cast companion library's VideoCastManager: no cast device exists here;
// a test may connect a stand-in device through onDeviceSelected.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.widgets.IMiniController;
import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {
    private static VideoCastManager instance;

    private final List<IMiniController> miniControllers = new ArrayList<IMiniController>();
    private String deviceName;
    private MediaInfo remoteMedia;
    private long position;
    private int uiCounter;

    private VideoCastManager() {
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration config) {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    /**
     * Returns null before initialize has run, unlike the Cast companion library, which throws
     * IllegalStateException.
     */
    public static VideoCastManager getInstance() {
        return instance;
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
    }

    public void incrementUiCounter() {
        uiCounter++;
    }

    public void decrementUiCounter() {
        uiCounter--;
    }

    /**
     * Only looks the item up, whereas the Cast companion library also attaches a media route
     * selector to it.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public void addMiniController(IMiniController miniController) {
        miniControllers.add(miniController);
    }

    public void removeMiniController(IMiniController miniController) {
        miniControllers.remove(miniController);
    }

    public boolean isConnected() {
        return deviceName != null;
    }

    /** Connects a stand-in device with this name; null disconnects. */
    public void onDeviceSelected(String deviceName) {
        this.deviceName = deviceName;
    }

    public void startVideoCastControllerActivity(Context context, MediaInfo media, int position, boolean shouldStart) {
        remoteMedia = media;
        this.position = position;
    }

    public MediaInfo getRemoteMediaInformation() {
        return remoteMedia;
    }

    public long getCurrentMediaPosition() {
        return position;
    }
}
