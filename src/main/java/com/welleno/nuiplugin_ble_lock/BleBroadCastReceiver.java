/*
 * Listens for adapter state broadcasts and calls disconnectAll on the shared ICINLock once the new
 * state is off. Any other action or state is ignored.
 */
package com.welleno.nuiplugin_ble_lock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrirex.liblock.ICINLock;

/**
 * Registered by registerReceiver: when Bluetooth is switched off, every lock link is dropped.
 */
public class BleBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When EXTRA_STATE is absent, the default is ERROR, which never equals STATE_OFF, so such
        // a broadcast drops nothing. The turning-on and turning-off states don't count either.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)
            ICINLock.Companion.getInstance().disconnectAll();
    }
}
