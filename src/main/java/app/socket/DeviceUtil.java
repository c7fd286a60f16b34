/*
 * Reads three device values used for verification: the default Bluetooth adapter's address (empty
 * when the device has no adapter), the secure-settings identifier read through the given context,
 * and the build fingerprint.
 */
package app.socket;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device codes sent for verification.
 */
public class DeviceUtil {
    public static String getBluetoothAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? "" : adapter.getAddress();
    }

    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVerifyKey1() {
        return Build.FINGERPRINT;
    }
}
