/*
 * Process-wide singleton that holds scale settings, waste categories and the latest scan data,
 * keeps recording state and credentials in default shared preferences, and stores waste records
 * through a Room DAO. Server JSON arrives through setScaleDevices and setFoodWasteCategories. Scan
 * bytes arrive through updateBroadcastData, and measureWeight turns them into a calibrated
 * reading. startRecording and setSyncLevel use that reading to capture the empty and sync levels.
 * Every preference write goes through one shared editor and is committed synchronously.
 */
package app.data;

import androidx.room.Room;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import comms.ManufacturerCodes;

import com.beltetec.ioliving.data.AppDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataHandler {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DataHandler instance;
    /**
     * Seconds, compared against lastRefreshTime in isRefreshDue.
     */
    private static final Long refreshIntervalSeconds = 60L;
    /**
     * Epoch seconds of the last device load or setDataRefreshTime call; it stays null until the
     * first one, and null makes a refresh due.
     */
    private Long lastRefreshTime;
    private final SharedPreferences preferences;
    /**
     * One editor is reused for every write, and each setter commits, which writes synchronously
     * and returns whether it succeeded.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Raw list of ScaleDevice objects, disabled ones included; setScaleDevices clears and refills
     * it.
     */
    private final ArrayList scaleDevices;
    private final ArrayList foodWasteCategories;
    private boolean recording = false;
    /**
     * emptyLevel and syncLevel are readings from measureWeight, so they can hold -1000 when no
     * reading was available; both are mirrored in preferences.
     */
    private int emptyLevel;
    private int syncLevel;
    private final BroadcastData broadcastData;
    /**
     * Last successful reading from measureWeight or a value given to setWeight; failed readings
     * leave it unchanged.
     */
    private int weight;
    private final WasteDao wasteDao;

    private DataHandler(Context context) {
        Log.v("DataHandler", "DataHandler()");
        scaleDevices = new ArrayList();
        foodWasteCategories = new ArrayList();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // Restores the recording flag and the levels saved by startRecording, setSyncLevel and
        // setRecording, so they carry over a process restart.
        recording = preferences.getBoolean("is_recording", false);
        emptyLevel = preferences.getInt("empty_level", 0);
        syncLevel = preferences.getInt("sync_level", 0);
        broadcastData = new BroadcastData();
        // allowMainThreadQueries lets the DAO calls below run synchronously on whatever thread
        // calls them, the main thread included.
        wasteDao = Room.databaseBuilder(context, AppDatabase.class, "database-platewaste").allowMainThreadQueries().build().getMeasurementDao();
    }

    public static DataHandler getInstance(Context context) {
        Log.v("DataHandler", "getInstance()");
        // Only the first call's context is used, and later arguments are ignored. The application
        // context is kept instead of the caller's, so the instance does not hold on to a
        // short-lived component.
        if (instance == null) {
            instance = new DataHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Searches every device, enabled or not. It returns 0 for an unknown id, which makes
     * measureWeight report -1000.
     */
    private double getScaleDeviceSlope(long deviceId) {
        Log.v("DataHandler", "getScaleDeviceSlope(" + deviceId + ")");
        Iterator iterator = scaleDevices.iterator();
        while (iterator.hasNext()) {
            ScaleDevice scaleDevice = (ScaleDevice) iterator.next();
            if (scaleDevice.deviceId == deviceId) {
                return scaleDevice.slope;
            }
        }
        return 0;
    }

    /**
     * Unlike the slope lookup, this only sees enabled devices, so a manual or unknown device gets
     * a tare of 0.
     */
    private double getScaleDeviceTare(long deviceId) {
        Log.v("DataHandler", "getTare");
        ArrayList scaleDevicesList = getBluetoothScaleDevices();

        if(scaleDevicesList.size() > 0) {
            for (int i = 0; i < scaleDevicesList.size(); i++) {
                if(((ScaleDevice) scaleDevicesList.get(i)).deviceId == deviceId) {
                    return ((ScaleDevice) scaleDevicesList.get(i)).tare;
                }
            }
        }

        return 0;
    }

    /**
     * Replaces the device list from server JSON and records the refresh time. Entries without both
     * id and nickname are skipped. Absent optional keys keep the ScaleDevice defaults: enabled
     * true, and zero slope, tare and max weight.
     */
    public void setScaleDevices(JSONArray jsonArray) {
        Log.v("DataHandler", "setScaleDevices()");
        lastRefreshTime = System.currentTimeMillis() / 1000;
        // Parsed before the try block, so a stored non-numeric id throws out of this method before
        // the list is cleared.
        long weightDeviceId = Long.parseLong(preferences.getString("weight_device_id", "0"));
        boolean found = false;
        scaleDevices.clear();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ScaleDevice scaleDevice = new ScaleDevice();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("id")) {
                        if (jsonObject.has("nickname")) {
                            scaleDevice.deviceId = jsonObject.getLong("id");
                            scaleDevice.nickname = jsonObject.getString("nickname");
                            if (jsonObject.has("manual")) {
                                // A manual scale stays in the list but is marked disabled, so
                                // getBluetoothScaleDevices and the tare lookup skip it.
                                scaleDevice.enabled = !jsonObject.getBoolean("manual");
                            }

                            if (jsonObject.has("slope")) {
                                scaleDevice.slope = jsonObject.getDouble("slope");
                            }

                            if (jsonObject.has("tare")) {
                                scaleDevice.tare = jsonObject.getDouble("tare");
                            }

                            if (jsonObject.has("max_weight")) {
                                //Max weight is supplied in kilograms but for consistency with other weight units
                                scaleDevice.maxWeight = jsonObject.getInt("max_weight") * 1000;
                            }
                            scaleDevices.add(scaleDevice);
                            if (scaleDevice.deviceId == weightDeviceId) {
                                found = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; parsing stops at the bad entry and devices added before it
            // stay in the list.
            Log.e("DataHandler", "Something went wrong");
        }

        // The saved choice is reset to "0" whenever the saved device was not among the parsed
        // entries, including when parsing stopped early or the array was null.
        if (!found) {
            // weightDeviceId was not found for this user -> unset it
            editor.putString("weight_device_id", "0");
            editor.commit();
        }
    }

    public void setScanTime(Long scanTime) {
        Log.v("DataHandler", "setScanTime()");
        // The Long argument is unboxed here, so a null scanTime throws a NullPointerException.
        broadcastData.scanTime = scanTime;
    }

    public boolean markStartTime() {
        Log.v("DataHandler", "setStartTime()");
        // Stored in epoch milliseconds, unlike the refresh time, which is in seconds.
        editor.putLong("start_time", System.currentTimeMillis());
        return editor.commit();
    }

    public void setSyncLevel(long deviceId) {
        Log.v("DataHandler", "setSyncLevel()");
        // Stores whatever measureWeight returns, including -1000 when no reading was available.
        syncLevel = measureWeight(deviceId);
        editor.putInt("sync_level", syncLevel);
        editor.commit();
    }

    /**
     * Both values are written in one commit, and the result is commit's success flag.
     */
    public boolean setUserCredentials(String userName, String userPassword) {
        Log.v("DataHandler", "setUserCredentials(" + userName + ")");
        editor.putString("user_account", userName);
        editor.putString("user_password", userPassword);
        return editor.commit();
    }

    public void startRecording(long weightDeviceId) {
        Log.v("DataHandler", "startRecording()");
        // The current reading becomes both the empty baseline and the first sync level, and all
        // three values are saved together in one commit.
        emptyLevel = measureWeight(weightDeviceId);
        syncLevel = emptyLevel;
        recording = true;
        editor.putInt("empty_level", emptyLevel);
        editor.putInt("sync_level", syncLevel);
        editor.putBoolean("is_recording", recording);
        editor.commit();
    }

    public Boolean isRefreshDue() {
        Log.v("DataHandler", "timeToRefreshData()");
        // Elapsed whole seconds must exceed 60: with a last refresh at 1000 s, 1060 is not due but
        // 1061 is.
        return lastRefreshTime == null || ((System.currentTimeMillis() / 1000) - lastRefreshTime) > refreshIntervalSeconds;
    }

    public void updateBroadcastData(String manufacturerId, long scanTime, byte[] scanData) {
        Log.v("DataHandler", "updateBroadcastData(" + manufacturerId + ", " + scanTime + ")");
        broadcastData.manufacturerId = manufacturerId;
        broadcastData.scanTime = scanTime;
        // Only the latest scan is kept: each call overwrites all three fields, and the array
        // reference is stored as passed.
        broadcastData.payload = scanData;
    }

    public void clearWasteRecords() {
        wasteDao.deleteAll();
    }

    public List getWasteRecords() {
        return wasteDao.getAll();
    }

    public void insertWasteRecord(WasteRecord record) {
        wasteDao.insert(record);
    }

    public int getWasteRecordCount() {
        // Loads every record in order to count them.
        return wasteDao.getAll().size();
    }

    public String getAuthToken() {
        Log.v("DataHandler", "getAuthToken()");
        return preferences.getString("auth_token", "");
    }

    public ArrayList getBluetoothScaleDevices() {
        Log.v("DataHandler", "getBluetoothScaleDeviceList()");
        // Builds a new list on each call, so callers may change the list without touching the
        // stored devices; the ScaleDevice objects themselves are shared.
        ArrayList scaleDevices = new ArrayList();
        Iterator scaleDevicesIterator = this.scaleDevices.iterator();
        while (scaleDevicesIterator.hasNext()) {
            ScaleDevice scaleDevice = (ScaleDevice) scaleDevicesIterator.next();
            if (scaleDevice.enabled) {
                scaleDevices.add(scaleDevice);
            }
        }
        return scaleDevices;
    }

    public int getWeight() {
        return weight;
    }

    public int getEmptyLevel() {
        return emptyLevel;
    }

    public ArrayList getFoodWasteCategories() {
        Log.v("DataHandler", "getFoodWasteCategoryList()");
        // Returns the live list, which setFoodWasteCategories clears and refills in place.
        return foodWasteCategories;
    }

    public ManufacturerPayload getManufacturerData(long deviceId) {
        Log.v("DataHandler", "getManufacturerSpecificData(" + deviceId + ")");
        String prefsDeviceId = ManufacturerCodes.toAddress(deviceId);
        // Data is returned only when the latest scan came from the requested device, matched
        // against the string ManufacturerCodes.toAddress gives. Otherwise the payload is null and
        // reads as empty.
        if (prefsDeviceId.equals(broadcastData.manufacturerId)) {
            return new ManufacturerPayload(414, broadcastData.payload);
        } else {
            return new ManufacturerPayload(414, null);
        }
    }

    public String getPassword() {
        Log.v("DataHandler", "getPassword");
        return preferences.getString("user_password", "");
    }

    public int getScaleDeviceMaxWeight(long deviceId) {
        Log.v("DataHandler", "getScaleDeviceMaxWeight(" + deviceId + ")");
        // Includes disabled devices, and gives 0 for an unknown id.
        for (ScaleDevice device : (ArrayList<ScaleDevice>) scaleDevices) {
            if (device.deviceId == deviceId) {
                return device.maxWeight;
            }
        }
        return 0;
    }

    public long getScanTime() {
        Log.v("DataHandler", "getScanTime()");
        return broadcastData.scanTime;
    }

    public Long getStartTime() {
        return preferences.getLong("start_time", 0);
    }

    public int getSyncLevel() {
        Log.v("DataHandler", "getSyncLevel()");
        return syncLevel;
    }

    public String getUsername() {
        Log.v("DataHandler", "getUsername");
        return preferences.getString("user_account", "");
    }

    /**
     * Returns the calibrated reading, or -1000 in three cases: the latest scan is not from this
     * device, the device has no positive slope, or the payload type is neither 9 nor 12. Only
     * successful readings update the stored weight.
     */
    public int measureWeight(long deviceId) {
        Log.v("DataHandler", "getWeight()");

        ManufacturerPayload rawPayload = getManufacturerData(deviceId);

        if (rawPayload.isEmpty()) {
            return -1000;
        }

        double slope = getScaleDeviceSlope(deviceId);
        if (slope <= 0) {
            return -1000;
        }

        if(rawPayload.getTypeCode() == 9) {
            // Type 9 carries a single decoded weight. For example, 0.5 from the packet, a tare of
            // 0.1 and a slope of 1000 give round(400.0) = 400.
            double decodedWeight = new WeightPacket(rawPayload.getData()).getWeight() - getScaleDeviceTare(deviceId);
            int rawWeight = (int) Math.round(decodedWeight * slope);
            setWeight(rawWeight);
            return rawWeight;
        } else if(rawPayload.getTypeCode() == 12) {
            final WeightSamples samples = new WeightSamples(rawPayload.getData());
            final double firstSample = samples.getSample(0);
            double decodedWeight = firstSample;

            // Samples are averaged until one differs from the first sample by more than this
            final int STABILIZATION_LIMIT_RAW = 5;

            // Samples 1 to 10 join a running mean until one differs from sample 0 by more than 5.
            // The first such sample ends the averaging and is not included.
            for (int i = 1; i < 11; ++i) {
                final double validSample = samples.getSample(i);
                if (Math.abs(firstSample - validSample) > STABILIZATION_LIMIT_RAW) {
                    break;
                }
                // Incremental mean of samples 0..i: with samples 100, 102 and 99 the mean goes
                // 100, 101, 100.33; a following 110 would stop the loop and leave 100.33.
                decodedWeight = (i * decodedWeight + validSample) / (i + 1);
            }

            // Tare comes off the averaged raw value before scaling, in the same order as type 9.
            int rawWeight = (int) Math.round((decodedWeight - getScaleDeviceTare(deviceId)) * slope);
            setWeight(rawWeight);
            return rawWeight;
        }

        return -1000;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean setAuthToken(String authToken) {
        Log.v("DataHandler", "setAuthToken()");
        editor.putString("auth_token", authToken);
        return editor.commit();
    }

    public void setWeight(int scaleWeight) {
        weight = scaleWeight;
    }

    public void setDataRefreshTime() {
        Log.v("DataHandler", "setDataRefreshTime()");
        // Uses the same clock and unit as setScaleDevices, so after either call isRefreshDue stays
        // false until more than 60 seconds have passed.
        lastRefreshTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Replaces the categories from server JSON. A category needs id, name and subcategories, and a
     * subcategory needs id, name, price and co2_impact, or it is skipped; color and order are
     * optional for both.
     */
    public void setFoodWasteCategories(JSONArray jsonArray) {
        Log.v("DataHandler", "setFoodWasteCategories()");
        boolean weightSubCategorySelected = false;
        // Parsed before the try block, so a non-numeric stored value throws before the list is
        // cleared.
        int weightSubcategoryId = Integer.parseInt(preferences.getString("weight_sub_category_id", "0"));

        foodWasteCategories.clear();
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    FoodWasteCategory foodWasteCategory = new FoodWasteCategory();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("id")) {
                        if (jsonObject.has("name")) {
                            if (jsonObject.has("subcategories")) {
                                foodWasteCategory.id = jsonObject.getInt("id");
                                foodWasteCategory.name = jsonObject.getString("name");
                                if (jsonObject.has("color")) {
                                    foodWasteCategory.color = jsonObject.getString("color");
                                }

                                if (jsonObject.has("order")) {
                                    foodWasteCategory.order = jsonObject.getInt("order");
                                }

                                if (jsonObject.has("shared")) {
                                    foodWasteCategory.shared = jsonObject.getBoolean("shared");
                                }

                                JSONArray subcategoryArray = jsonObject.getJSONArray("subcategories");
                                for (int j = 0; j < subcategoryArray.length(); j++) {
                                    JSONObject foodWasteSubcategoryJson = subcategoryArray.getJSONObject(j);
                                    if (foodWasteSubcategoryJson.has("id")) {
                                        if (foodWasteSubcategoryJson.has("name")) {
                                            if (foodWasteSubcategoryJson.has("price")) {
                                                if (foodWasteSubcategoryJson.has("co2_impact")) {
                                                    final FoodWasteSubcategory foodWasteSubcategory = new FoodWasteSubcategory();
                                                    foodWasteSubcategory.id = foodWasteSubcategoryJson.getInt("id");
                                                    foodWasteSubcategory.name = foodWasteSubcategoryJson.getString("name");
                                                    foodWasteSubcategory.price = foodWasteSubcategoryJson.getDouble("price");
                                                    foodWasteSubcategory.co2Impact = foodWasteSubcategoryJson.getDouble("co2_impact");
                                                    if (foodWasteSubcategoryJson.has("color")) {
                                                        foodWasteSubcategory.color = foodWasteSubcategoryJson.getString("color");
                                                    }

                                                    if (foodWasteSubcategoryJson.has("order")) {
                                                        foodWasteSubcategory.order = foodWasteSubcategoryJson.getInt("order");
                                                    }

                                                    foodWasteCategory.subcategories.add(foodWasteSubcategory);

                                                    if (foodWasteSubcategory.id == weightSubcategoryId) {
                                                        weightSubCategorySelected = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A category is added even when none of its subcategories
                                // qualified.
                                foodWasteCategories.add(foodWasteCategory);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parsing stops at the first exception. A category whose subcategories were only
            // partly read is not added, but earlier categories stay.
            Log.e("DataHandler", "Something went wrong");
        }

        // Resets the saved subcategory unless it was among the accepted subcategories.
        if (!weightSubCategorySelected) {
            // weightSubcategoryId was not found for this user -> unset it
            editor.putString("weight_sub_category_id", "0");
            editor.commit();
        }
    }

    /**
     * Changes only the flag; the saved empty and sync levels keep their values.
     */
    public void setRecording(boolean recordingState) {
        Log.v("DataHandler", "setRecording()");
        recording = recordingState;
        editor.putBoolean("is_recording", recording);
        editor.commit();
    }
}
