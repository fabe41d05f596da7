package com.tordafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm set by NetworkManager.scheduleSync and runs the same two syncs as
 * the drawer's Sync now, in the background.
 */
public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkManager networkManager = new NetworkManager(context);
        networkManager.syncNow();
        networkManager.syncFeedback();
    }
}
