/*
 * Shows the live weight of one scale and turns subcategory taps into stored waste records.
 * onCreate settles the scale id from preferences and the user's scales, then starts a
 * CatcherCommsController scan whose DataCallback calls update the weight text and, when a refresh
 * is due, reload the categories and send a device status. While recording, a tap stores the weight
 * gained since the last sync level and starts an upload whose success clears the stored records.
 * Recording state, sync level, weights and records all live in the shared DataHandler session.
 */
package com.beltetec.ioliving.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltetec.ioliving.R;

import app.data.DataHandler;
import app.data.FoodWasteCategory;
import app.data.FoodWasteSubcategory;
import app.data.ScaleDevice;
import app.data.WasteRecord;

import app.listeners.DataLoadListener;
import app.listeners.SyncListener;

import app.network.GetDataTask;
import app.network.SendStatusTask;
import app.network.SyncWeightDataTask;

import app.scan.CatcherCommsController;

import comms.DataCallback;

import java.util.ArrayList;

/**
 * Weight screen. Scans the chosen scale and shows its weight. While recording, choosing a
 * subcategory records the waste added since the last record and uploads the stored records.
 */
public class WeightActivity extends AppCompatActivity implements DataCallback, SyncListener, DataLoadListener
{
    // Set by CatcherCommsController on every scan result, cleared when the scale falls silent.
    public static boolean isActive;

    private DataHandler session;
    /**
     * Scans from onCreate until onDestroy stops it.
     */
    private CatcherCommsController commsController;
    /**
     * The scale that is shown and recorded, kept as a string in preference weight_device_id.
     */
    private long deviceId;

    /**
     * Kept in the same order as the adapter's labels, so a list position picks the matching
     * subcategory.
     */
    private final ArrayList<FoodWasteSubcategory> subcategories = new ArrayList<>();
    private ArrayAdapter<String> subcategoryAdapter;

    private TextView weightText;
    private TextView stateText;
    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("WeightActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight);
        session = DataHandler.getInstance(this);

        weightText = findViewById(R.id.weightText);
        stateText = findViewById(R.id.stateText);
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(v -> onRecordClick());
        // Needs recordButton found first; the label follows the session's recording state.
        showRecording();

        subcategoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView subcategoryList = findViewById(R.id.subcategoryList);
        subcategoryList.setAdapter(subcategoryAdapter);
        subcategoryList.setOnItemClickListener((parent, view, position, id) -> onSubcategoryClick(subcategories.get(position)));
        // The adapter must exist before this fills it.
        showSubcategories();

        // The stored scale when the user still has it, else the first one, which is then stored
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // 0 when nothing is stored; the stored string is parsed as a long.
        deviceId = Long.parseLong(settings.getString("weight_device_id", "0"));
        ArrayList scales = session.getBluetoothScaleDevices();
        boolean found = false;
        for (Object scale : scales)
        {
            // |= keeps found true once any scale matches.
            found |= ((ScaleDevice) scale).deviceId == deviceId;
        }
        // Stored id 7 with scales 3 and 5 switches to 3 and stores it; with no scales the stored
        // id is kept as it is.
        if (!found && scales.size() > 0)
        {
            deviceId = ((ScaleDevice) scales.get(0)).deviceId;
            settings.edit().putString("weight_device_id", String.valueOf(deviceId)).apply();
        }

        commsController = new CatcherCommsController(session, this, this);
        // The scan starts last, once deviceId is settled.
        commsController.startLeScan(deviceId);
    }

    @Override
    protected void onDestroy()
    {
        Log.v("WeightActivity", "onDestroy()");
        commsController.stopLeScan();
        super.onDestroy();
    }

    private void showRecording()
    {
        // The button names the next action: stop while recording, start otherwise.
        recordButton.setText(session.isRecording() ? R.string.action_stop : R.string.action_start);
    }

    private void showSubcategories()
    {
        // One entry per subcategory, named with its category
        subcategories.clear();
        // Both lists are cleared together so positions stay aligned.
        subcategoryAdapter.clear();
        for (Object category : session.getFoodWasteCategories())
        {
            for (Object subcategory : ((FoodWasteCategory) category).subcategories)
            {
                subcategories.add((FoodWasteSubcategory) subcategory);
                subcategoryAdapter.add(getString(R.string.label_subcategory, ((FoodWasteCategory) category).name, ((FoodWasteSubcategory) subcategory).name));
            }
        }
    }

    private void onRecordClick()
    {
        if (session.isRecording())
        {
            // Stopping only clears the flag; starting needs the scale id.
            session.setRecording(false);
        }
        else
        {
            session.startRecording(deviceId);
        }
        showRecording();
    }

    private void onSubcategoryClick(FoodWasteSubcategory subcategory)
    {
        Log.v("WeightActivity", "onSubcategoryClick(" + subcategory.id + ")");
        // The choice is stored even when not recording.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("weight_sub_category_id", String.valueOf(subcategory.id)).apply();
        if (session.isRecording())
        {
            // Record the waste added since the last record, then upload every stored record
            WasteRecord record = new WasteRecord();
            record.deviceUid = deviceId;
            record.category = subcategory.id;
            // Weight gained since the last sync level: a reading of 1800 with a level of 1500
            // records 300.
            record.weight = session.measureWeight(deviceId) - session.getSyncLevel();
            record.timestamp = System.currentTimeMillis();
            // Stored before the sync starts, so the upload includes it.
            session.insertWasteRecord(record);
            // Resets the level from this scale, so the next record counts only later waste.
            session.setSyncLevel(deviceId);
            new SyncWeightDataTask(session, this).execute((Void) null);
        }
    }

    private void sendStatus()
    {
        // A null receiver returns the last sticky battery intent without registering anything.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 marks an unknown level here and, below, no active network.
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Any non-zero EXTRA_PLUGGED value counts as charging.
        boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        int network = networkInfo == null ? -1 : networkInfo.getType();
        new SendStatusTask(deviceId, charging, level, network, session).execute((Void) null);
    }

    //region DataCallback
    @Override
    public void onDataReceived()
    {
        Log.v("WeightActivity", "onDataReceived()");
        int weight = session.measureWeight(deviceId);
        // -1000 means no reading and is shown as an empty text.
        weightText.setText(weight == -1000 ? "" : getString(R.string.label_weight, weight));
        // Data arrived, so the silent-scale notice is hidden.
        stateText.setVisibility(View.GONE);

        // Only when due: reload the categories and send a device status alongside.
        if (session.isRefreshDue())
        {
            new GetDataTask(session, this).execute((Void) null);
            sendStatus();
        }
    }

    @Override
    public void setState(int state)
    {
        Log.v("WeightActivity", "setState(" + state + ")");
        // Any state but 0 counts as active; 0 shows the silent-scale notice.
        isActive = state != 0;
        stateText.setVisibility(isActive ? View.GONE : View.VISIBLE);
    }
    //endregion

    @Override
    public void onSyncFinished(Boolean success)
    {
        Log.v("WeightActivity", "onSyncFinished(" + success + ")");
        // Records that failed to upload are kept for the next sync
        if (success)
        {
            session.clearWasteRecords();
        }
    }

    //region DataLoadListener
    @Override
    public void onDataHandled(Boolean success)
    {
        Log.v("WeightActivity", "onDataHandled(" + success + ")");
        // Called off the UI thread, so the list is rebuilt there, whatever success is.
        runOnUiThread(this::showSubcategories);
    }

    @Override
    public void onDataLoadFailed(int errorCode)
    {
        // A failed load keeps the current list and is only logged.
        Log.v("WeightActivity", "onDataLoadFailed(" + errorCode + ")");
    }
    //endregion
}
