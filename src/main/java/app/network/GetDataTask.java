/*
 * Fetches reference data with an authenticated HTTPS GET, run off the main thread as an AsyncTask,
 * and hands the parsed JSON to the shared DataHandler. doInBackground opens the connection with
 * the stored token, reads the whole body and passes it to handleDataResponse, which stores any
 * device and category arrays and reports through onDataHandled. Only failures reach onPostExecute,
 * which then calls onDataLoadFailed(0).
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import app.data.DataHandler;

import app.listeners.DataLoadListener;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDataTask extends AsyncTask<Void, Void, Boolean> {
   private final DataLoadListener listener;

   private final DataHandler settings;

   public GetDataTask(DataHandler settings, DataLoadListener listener) {
      this.settings = settings;
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      boolean success = false;
      try {
         Log.i("GetDataTask", "WWW get_sample_v2.php start");
         HttpsURLConnection con = (HttpsURLConnection) new URL("https://www.backend.example/api/consumer/get_sample_v2.php").openConnection();
         // Timeouts are in milliseconds: at most 15 s to connect and 10 s of silence while
         // reading.
         con.setReadTimeout(10000);
         con.setConnectTimeout(15000);
         con.setUseCaches(false);
         con.setRequestProperty("Accept", "application/json");
         con.setRequestProperty("permanent-token", this.settings.getAuthToken());
         con.setRequestProperty("Connection", "close");
         // Sends only the bare language code, for example "fi" rather than "fi-FI".
         con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
         con.setChunkedStreamingMode(0);
         con.connect();
         int responseCode = con.getResponseCode();
         // Any status outside 200-299 disconnects without reading the body, so success stays false
         // and the listener gets onDataLoadFailed(0).
         if (responseCode < 200 || responseCode >= 300) {
            con.disconnect();
         } else {
            BufferedInputStream input = new BufferedInputStream(con.getInputStream());
            try {
               // The \A delimiter makes next() return the whole stream as one token; an empty body
               // throws NoSuchElementException, which the outer catch turns into a false result.
               handleDataResponse(new JSONObject(new Scanner(input).useDelimiter("\\A").next()));
               // A body that is not JSON leaves success false, so onDataLoadFailed(0) is called.
               success = true;
            } catch (JSONException e) {
               Log.e("GetDataTask", "JSONException: " + e.toString());
               e.printStackTrace();
            }
            con.disconnect();
         }
         Log.i("GetDataTask", "WWW get_sample_v2.php stop");
      } catch (FileNotFoundException e) {
         Log.w("GetDataTask", "FileNotFoundException:" + e.toString());
      } catch (Exception e) {
         Log.w("GetDataTask", "Something went wrong:" + e.toString());
      }
      return success;
   }

   @Override
   protected void onPostExecute(final Boolean success) {
      Log.i("GetDataTask", "onPostExecute(" + success + ")");
      if (!success) {
         this.listener.onDataLoadFailed(0);
      }
   }

   /**
    * Runs inside doInBackground, so the DataHandler writes and onDataHandled happen on the worker
    * thread. The refresh time is set before either key is checked, even when nothing gets stored,
    * and a JSONException on the first array also skips the second key.
    */
   private void handleDataResponse(JSONObject response) {
      Log.v("GetDataTask", "handleGetDataResponse");
      this.settings.setDataRefreshTime();
      // Reports true once either key's array is stored
      boolean success = false;
      try {
         if (response.has("wss_devices")) {
            this.settings.setScaleDevices(response.getJSONArray("wss_devices"));
            success = true;
         }
         if (response.has("food_waste_categories")) {
            this.settings.setFoodWasteCategories(response.getJSONArray("food_waste_categories"));
            success = true;
         }
      } catch (JSONException e) {
         // Malformed arrays are skipped silently
      } catch (Exception e) {
         Log.e("GetDataTask", "Something went wrong");
      }
      // Called for any JSON object body, including one with neither key, in which case it receives
      // false.
      this.listener.onDataHandled(success);
   }

   @Override
   protected void onCancelled() {
   }
}
