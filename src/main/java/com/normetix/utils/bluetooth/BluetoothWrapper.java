/*
 * Holds one process-wide instance, created as the subclass on first use with the application
 * context. Through BluetoothAdapter and AudioManager it answers whether SCO audio is possible and
 * whether a headset is connected.
 */
package com.normetix.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/** Whether a call's audio can go to a Bluetooth headset. */
public class BluetoothWrapper {

    private static BluetoothWrapper instance;
    protected Context context;

    public static synchronized BluetoothWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothUtils14();
            // The application context avoids keeping the first caller's context alive for the
            // whole process.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public boolean canBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            return adapter != null && adapter.isEnabled() && audio.isBluetoothScoAvailableOffCall();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isBTHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }
}
