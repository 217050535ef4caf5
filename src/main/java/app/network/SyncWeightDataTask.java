/*
 * Uploads stored waste weighings to the backend as one JSON array POSTed over HTTPS with the
 * permanent token. The constructor reads the token and record list from DataHandler on the
 * creating thread; doInBackground turns each record into an object, sends the array and maps the
 * status to a Boolean. onPostExecute passes that Boolean to onSyncFinished whether it is true or
 * false.
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import app.data.DataHandler;
import app.data.WasteRecord;

import app.listeners.SyncListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncWeightDataTask extends AsyncTask<Void, Void, Boolean> {
   private final SyncListener listener;

   private final List<WasteRecord> records;

   private final String token;

   public SyncWeightDataTask(DataHandler settings, SyncListener listener) {
      this.listener = listener;
      // The token and records are read here, when the task is built, not when it runs.
      token = settings.getAuthToken();
      records = settings.getWasteRecords();
      Log.i("SyncWeightDataTask", "row amount: " + settings.getWasteRecordCount());
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      JSONArray json = new JSONArray();
      // Each record becomes one object with six keys; an empty list sends [].
      for (int i = 0; i < this.records.size(); i++) {
         JSONObject item = new JSONObject();
         // A failed put is swallowed and the partly filled object is still appended, so the array
         // keeps one entry per record.
         try {
            item.put("deviceUid", this.records.get(i).deviceUid);
            item.put("category", this.records.get(i).category);
            item.put("weight", this.records.get(i).weight);
            item.put("personnel", this.records.get(i).personnel);
            item.put("reason", this.records.get(i).reason);
            item.put("timestamp", this.records.get(i).timestamp);
         } catch (Exception e) {
         }
         json.put(item);
      }
      boolean success = false;
      try {
         Log.i("SyncWeightDataTask", "WWW sync_weight_scale_v2.php start");
         HttpsURLConnection con = (HttpsURLConnection) new URL("https://www.backend.example/api/consumer/sync_weight_scale_v2.php").openConnection();
         con.setReadTimeout(10000);
         con.setConnectTimeout(15000);
         con.setDoOutput(true);
         con.setRequestProperty("Content-Type", "application/json");
         con.setUseCaches(false);
         con.setRequestProperty("Accept", "application/json");
         con.setRequestProperty("permanent-token", this.token);
         con.setRequestProperty("Connection", "close");
         con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
         con.setChunkedStreamingMode(0);
         OutputStream body = new BufferedOutputStream(con.getOutputStream());
         body.write(json.toString().getBytes());
         body.flush();
         body.close();
         int responseCode = con.getResponseCode();
         Log.d("SyncWeightDataTask", "Content length: " + con.getContentLength());
         if (responseCode >= 200 && responseCode < 300) {
            success = true;
         } else if (responseCode == 403) {
            success = false;
         } else {
            // Statuses other than 2xx and 403 try to read and log the body as JSON; any exception
            // from reading or parsing falls to the catches below, and the result stays false.
            BufferedInputStream errorMsg = new BufferedInputStream(con.getInputStream());
            Log.e("SyncWeightDataTask", new JSONObject(new Scanner(errorMsg).useDelimiter("\\A").next()).toString());
            success = false;
         }
         con.disconnect();
         Log.i("SyncWeightDataTask", "WWW sync_weight_scale_v2.php stop");
      } catch (FileNotFoundException e) {
         // success is still false here, so onSyncFinished(false) follows.
         Log.d("SyncWeightDataTask", "FileNotFoundException:" + e.toString());
      } catch (Exception e) {
         Log.d("SyncWeightDataTask", "Something went wrong:" + e.toString());
         success = false;
      }
      return success;
   }

   @Override
   protected void onPostExecute(final Boolean success) {
      // Runs on the main thread and reports both outcomes; a cancelled task reports nothing.
      this.listener.onSyncFinished(success);
   }

   @Override
   protected void onCancelled() {
   }
}
