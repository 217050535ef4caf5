/*
 * Runs a repeating Bluetooth LE scan cycle for one device address and forwards its
 * manufacturer-specific broadcasts to a DataHandler and a DataCallback. startLeScan stores the
 * address and posts scanPeriodRunnable. That runnable waits for the adapter, starts a filtered
 * scan and schedules silentPeriodRunnable, which stops the scan, applies a silence watchdog and
 * posts scanPeriodRunnable again. The two alternate on the shared Handler until stopLeScan removes
 * them, and the watchdog reads lastScanTime, which scanCallback updates.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.data.DataHandler;
import app.data.ManufacturerPayload;

import comms.DataCallback;

import comms.ManufacturerCodes;

import com.beltetec.ioliving.ui.WeightActivity;

import java.util.ArrayList;
import java.util.List;

import static java.lang.System.currentTimeMillis;

public class CatcherCommsController {

    private static final String TAG = "BtGw-cc";
    /**
     * Length of one scan period and the silence limit before Bluetooth is turned off; ten times
     * this (600000 ms) is the limit before the owner's state is set to 0.
     */
    private static final int MAX_DURATION_SILENT = 60 * 1000; // In milliseconds
    private static final int MANUFACTURER_ID = 414;
    /**
     * Payload type code a broadcast must carry to be forwarded.
     */
    private static final int TAG_BROADCAST_PAYLOAD_ID = 12;

    private final DataCallback owner;
    private final DataHandler callback;
    private final Activity activity;

    /**
     * Time of the latest scan result of any kind, compared with the current time by the watchdog.
     */
    private long lastScanTime;

    private String scanAddress;
    private byte[] lastScanData;
    private BluetoothAdapter adapter;
    /**
     * The no-argument constructor binds this to the looper of the thread that builds the
     * controller, so both runnables run there.
     */
    private final Handler handler = new Handler();

    public CatcherCommsController(DataHandler callback, DataCallback owner, Activity parentActivity) {
        Log.v(TAG, "CatcherCommsController constructor in");
        this.callback = callback;
        // Starting the clock now keeps the first watchdog check from counting the time before any
        // scan as silence.
        this.lastScanTime = currentTimeMillis();
        this.owner = owner;
        this.activity = parentActivity;
        initAdapter();
        Log.v(TAG, "CatcherCommsController constructor out");
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "Batch scan results unhandled");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.v(TAG, "onScanResult()");
            // Stamped before any filtering, so a result that is later dropped still counts as
            // activity for the watchdog.
            lastScanTime = currentTimeMillis();

            WeightActivity.isActive = true;

            ScanRecord record = result.getScanRecord();
            if (record == null) return;

            byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
            if (data == null) return;
            ManufacturerPayload payload = new ManufacturerPayload(MANUFACTURER_ID, data);
            // Forwards only when the type code matches, the sender is the selected address and the
            // array is not the same object forwarded last.
            if ((payload.getTypeCode() == TAG_BROADCAST_PAYLOAD_ID) && (result.getDevice().getAddress().equals(scanAddress)) &&
                    (lastScanData != data)) {
                if (callback != null) {
                    callback.updateBroadcastData(result.getDevice().getAddress(), currentTimeMillis(), data);
                }
                owner.onDataReceived();
                Log.d(TAG,"mOwner: " + owner);
                lastScanData = data;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed errorCode " + errorCode);
        }
    };


    private final Runnable scanPeriodRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "scanPeriodRunnable");

            // On API S and later, scanning needs BLUETOOTH_SCAN; without it the permission is
            // requested and the method returns without rescheduling, so the cycle stops here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.BLUETOOTH_SCAN }, 123);
                    return;
                }

            }
            // OFF asks to enable and retries in 5 s, and the turning states retry in 1 s; ON and
            // unknown states fall through to the scan.
            switch (adapter.getState()) {
                case BluetoothAdapter.STATE_OFF :
                    Log.d(TAG, "STATE_OFF");
                    boolean testEnable = adapter.enable();
                    Log.d(TAG, "testEnable: " + testEnable);
                    handler.postDelayed(scanPeriodRunnable, 5000);
                    return;
                case BluetoothAdapter.STATE_ON :
                    Log.d(TAG, "STATE_ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF :
                    Log.d(TAG, "STATE_TURNING_OFF");
                    handler.postDelayed(scanPeriodRunnable, 1000);
                    return;
                case BluetoothAdapter.STATE_TURNING_ON :
                    Log.d(TAG, "STATE_TURNING_ON");
                    handler.postDelayed(scanPeriodRunnable, 1000);
                    return;
                default :
                    Log.d(TAG, "STATE something else");
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // The scan runs for MAX_DURATION_SILENT before silentPeriodRunnable ends the period.
            scanner.startScan(buildScanFilters(), settings, scanCallback);
            handler.postDelayed(silentPeriodRunnable, MAX_DURATION_SILENT);
        }
    };

    private final Runnable silentPeriodRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "silentPeriodRunnable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.BLUETOOTH_SCAN }, 123);
                    return;
                }
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }

            // With lastScanTime at 0 and a check at 610000 ms, 600000 < 610000, so the owner's
            // state is set to 0. The next check (60000 < 610000) also disables the adapter, and
            // the next period sees it off or turning off and enables it again.
            if ((lastScanTime + 10 * MAX_DURATION_SILENT) < currentTimeMillis()) {
                owner.setState(0);
            }
            if ((lastScanTime + MAX_DURATION_SILENT) < currentTimeMillis()) {
                Log.v(TAG, "Turning off BT because of watchdog");
                adapter.disable();
            }

            // Schedule new scan period with small gap
            handler.postDelayed(scanPeriodRunnable, 100);
        }
    };

    /**
     * On API S and later, a missing or disabled adapter launches the system enable request and
     * returns before the BLUETOOTH_CONNECT request. Before S, a missing adapter is logged and
     * stays null, and a disabled one is enabled directly.
     */
    private void initAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 100);
                return;
            } else if (adapter == null) {
                Log.e(TAG,"Could not open BT adapter!");
                return;
            }

        }

        // Request the BT connect permission, or turn BT on for older versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 234);
            }

        } else if (!adapter.isEnabled()) {
            Log.i(TAG, "Explicitly turning on BT now");
            adapter.enable();
        }
    }

    // Limits the scan to the selected device address
    private List<ScanFilter> buildScanFilters() {
        // An empty address gives an empty list, so the scan is not restricted to one device.
        List<ScanFilter> scanFilters = new ArrayList<>(1);
        if (scanAddress.length() > 0) {
            ScanFilter.Builder builder = new ScanFilter.Builder().setDeviceAddress(scanAddress);
            scanFilters.add(builder.build());
        }

        return scanFilters;
    }

    /**
     * The converted address is used both by the scan filter and by the check in onScanResult;
     * posting starts the first period on the handler's thread.
     */
    public void startLeScan(long deviceID) {
        Log.v(TAG, "startScanLe()");
        scanAddress = ManufacturerCodes.toAddress(deviceID);
        handler.post(scanPeriodRunnable);
    }

    public void stopLeScan() {
        Log.v(TAG, "stopScanLe()");
        // Without BLUETOOTH_SCAN it returns before anything is cleared, so runnables already
        // queued stay posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.BLUETOOTH_SCAN }, 123);
                return;
            }
        }
        // Clearing the address and removing both runnables ends the alternation before the running
        // scan is stopped.
        scanAddress = null;
        handler.removeCallbacks(silentPeriodRunnable);
        handler.removeCallbacks(scanPeriodRunnable);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
