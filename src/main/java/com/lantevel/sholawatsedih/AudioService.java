package com.lantevel.sholawatsedih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so the playlist model compiles (Playlist.playerState): the player service itself is
 * issue 4, whose AudioService.java replaces this file.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
