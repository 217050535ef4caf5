/*
 * Reports device and app status to the backend as a one-shot JSON POST over HTTPS, run in the
 * background. The caller supplies the user id, charging flag, battery level and network value;
 * doInBackground adds the email and start time from DataHandler plus device model, manufacturer,
 * OS release, locale and Bluetooth name. The Boolean result only marks whether a 2xx status came
 * back, and no listener is told.
 */
package app.network;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.data.DataHandler;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SendStatusTask extends AsyncTask<Void, Void, Boolean> {
   /**
    * Widened from the int the constructor takes.
    */
   private final float battery;

   private final boolean charging;

   private final DataHandler settings;

   private final int network;

   private final long userId;

   public SendStatusTask(long userId, boolean charging, int battery, int network, DataHandler settings) {
      this.userId = userId;
      this.charging = charging;
      this.battery = battery;
      this.network = network;
      this.settings = settings;
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      String deviceName;
      String model;
      String manufacturer;
      String version;
      int app_uptime;
      // getDefaultAdapter() can return null on devices without Bluetooth, and getName() may throw;
      // either way the catch below sends an empty device name.
      BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      try {
         deviceName = mBluetoothAdapter.getName();
      } catch (Exception e) {
         deviceName = "";
      }
      String uemail = this.settings.getUsername();
      model = Build.MODEL;
      manufacturer = Build.MANUFACTURER;
      version = Build.VERSION.RELEASE;
      // elapsedRealtime() counts milliseconds since boot; dividing by 1000.0 and rounding gives
      // seconds, e.g. 90,600 ms becomes 91.
      int system_uptime = (int) Math.round(SystemClock.elapsedRealtime() / 1000.0d);
      // A start time of zero or less means none was recorded, so -1 is sent; otherwise, e.g.,
      // 12,400 ms since start becomes 12.
      if (this.settings.getStartTime() > 0) {
         app_uptime = (int) Math.round((System.currentTimeMillis() - this.settings.getStartTime()) / 1000.0d);
      } else {
         app_uptime = -1;
      }
      JSONObject status = new JSONObject();
      // Put failures are ignored, so a partly filled object is still sent.
      try {
         status.put("email", uemail);
         status.put("id", this.userId);
         status.put("package", "com.example.platewaste");
         status.put("version", "1.9");
         status.put("network", this.network);
         status.put("system_uptime", system_uptime);
         status.put("app_uptime", app_uptime);
         status.put("manufacturer", manufacturer);
         status.put("model", model);
         status.put("device_name", deviceName);
         status.put("os", version);
         // Sends the full language tag such as "en-US", unlike the bare language code in the
         // Accept-Language headers of the other tasks.
         status.put("language", Locale.getDefault().toLanguageTag());
         status.put("charging", this.charging);
         status.put("battery", this.battery);
      } catch (Exception e) {
      }
      try {
         HttpsURLConnection con = (HttpsURLConnection) new URL("https://www.backend.example/api/consumer/mobile_app_status.php").openConnection();
         con.setReadTimeout(10000);
         con.setConnectTimeout(15000);
         con.setDoOutput(true);
         con.setRequestProperty("Content-Type", "application/json");
         con.setUseCaches(false);
         con.setRequestProperty("Accept", "application/json");
         con.setRequestProperty("Connection", "close");
         con.setChunkedStreamingMode(0);
         OutputStream body = new BufferedOutputStream(con.getOutputStream());
         body.write(status.toString().getBytes());
         body.flush();
         body.close();
         int responseCode = con.getResponseCode();
         Log.d("SendStatusTask", "Content length: " + con.getContentLength());
         // Only a 2xx status counts as delivered; every other status or exception yields false.
         if (responseCode >= 200 && responseCode < 300) {
            con.disconnect();
            return true;
         } else if (responseCode == 403) {
            return false;
         } else {
            if (responseCode == 404) {
               return false;
            }
            con.disconnect();
            return false;
         }
      } catch (FileNotFoundException e) {
         Log.d("SendStatusTask", "FileNotFoundException:" + e);
      } catch (Exception e) {
         Log.d("SendStatusTask", "Something went wrong:" + e);
      }
      return false;
   }
}
