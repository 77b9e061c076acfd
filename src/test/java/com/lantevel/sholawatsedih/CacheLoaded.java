package com.lantevel.sholawatsedih;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears AudioCacheService's LOADED broadcast. A screen binds the cache and asks it to load its file;
 * LOADED replaces the cache's map, so screen tests download only after it, as a user would.
 */
final class CacheLoaded extends BroadcastReceiver {
    private volatile boolean loaded;

    static CacheLoaded register(Context context) {
        CacheLoaded receiver = new CacheLoaded();
        IntentFilter filter = new IntentFilter("com.lantevel.sholawatsedih.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loaded = true;
    }

    boolean done() {
        return loaded;
    }
}
