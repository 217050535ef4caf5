/*
 * Stand-in for a scale, a Bluetooth LE device that can't be had here. It advertises as the scale
 * with a given device id: manufacturer data of company 414, 27 bytes, byte 0 the type 12, byte 1
 * the channel, then eleven 16-bit samples, low byte first. Each broadcast is handed, as a
 * ScanResult from the scale's address, to the scans that the app has started and whose filters it
 * passes, through Robolectric's Bluetooth shadows.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Each broadcast goes straight and synchronously to the matching active scans, not over a radio.
 */
public final class Scale {
    private static final int CHANNEL = 1;

    private final String address;

    public Scale(long deviceId) {
        // Its address is the id's six low bytes, most significant first.
        address = String.format("%012X", deviceId & 0xFFFFFFFFFFFFL).replaceAll("(..)(?!$)", "$1:");
    }

    /** Broadcasts these samples (eleven at most, the rest are 0); returns how many scans got it. */
    public int broadcast(int... samples) {
        byte[] advert = new byte[31];
        advert[0] = 30;                      // length of the structure that follows
        advert[1] = (byte) 0xFF;             // manufacturer specific data
        advert[2] = (byte) 414;
        advert[3] = (byte) (414 >> 8);
        advert[4] = 12;
        advert[5] = CHANNEL;
        for (int i = 0; i < samples.length; i++) {
            advert[6 + 2 * i] = (byte) samples[i];
            advert[7 + 2 * i] = (byte) (samples[i] >> 8);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // RSSI is always -60 here, unlike a real scale, whose signal strength varies.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advert), -60,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return 0;                        // Bluetooth is off
        }
        int reached = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                // Every result arrives as a single all-matches callback, even for scans whose
                // settings ask for batched reports or first-match callbacks.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                reached++;
            }
        }
        return reached;
    }
}
