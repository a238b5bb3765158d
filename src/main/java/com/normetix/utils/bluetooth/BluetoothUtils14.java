package com.normetix.utils.bluetooth;

/** Bluetooth on Android 4.0 and later, where the headset profile can be asked directly. */
public class BluetoothUtils14 extends BluetoothWrapper {
}
