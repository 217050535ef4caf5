/*
 * Exchanges a username, password and app id for a permanent token by POSTing them as JSON over
 * HTTPS in the background. doInBackground records either the token from a response header or an
 * error code in fields, and onPostExecute reads those fields on the main thread to call
 * onTokenReceived or onTokenFailed. Cancellation reports failure with code 0.
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.listeners.PermanentTokenListener;

public class PermanentTokenTask extends AsyncTask<Void, Void, Boolean> {
   private final Long appId;

   /**
    * Code passed to onTokenFailed: 2 for a 403, 1 for other non-2xx statuses and for general
    * exceptions, and left at 0 for a FileNotFoundException.
    */
   private int errorCode = 0;

   private final PermanentTokenListener listener;

   /**
    * Stays empty unless a 2xx response carries the permanent-token header.
    */
   private String permanentToken = "";

   private final String password;

   private final String username;

   public PermanentTokenTask(String username, String password, Long appId, PermanentTokenListener listener) {
      this.username = username;
      this.password = password;
      this.appId = appId;
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      // A failed put is ignored, so the request is still sent with whatever keys were added.
      JSONObject credentials = new JSONObject();
      try {
         credentials.put("username", username);
         credentials.put("password", password);
         credentials.put("app_id", appId);
      } catch (Exception e) {
      }
      try {
         HttpsURLConnection con = (HttpsURLConnection) new URL("https://www.backend.example/api/consumer/get_permanent_token.php").openConnection();
         con.setReadTimeout(10000);
         con.setConnectTimeout(15000);
         con.setDoOutput(true);
         con.setRequestProperty("Content-Type", "application/json");
         con.setUseCaches(false);
         con.setRequestProperty("Accept", "application/json");
         con.setRequestProperty("Connection", "close");
         // Zero selects the default chunk length, so the body is streamed in chunks without a
         // Content-Length header.
         con.setChunkedStreamingMode(0);
         OutputStream body = new BufferedOutputStream(con.getOutputStream());
         // getBytes() uses the platform default charset, which is UTF-8 on Android.
         body.write(credentials.toString().getBytes());
         body.flush();
         body.close();
         int responseCode = con.getResponseCode();
         Log.d("GetPermanentTokenTask", "Content length: " + con.getContentLength());
         if (responseCode >= 200 && responseCode < 300) {
            // A 2xx response without the header still counts as success, so onTokenReceived gets an
            // empty token.
            if (con.getHeaderField("permanent-token") != null) {
               this.permanentToken = con.getHeaderField("permanent-token");
            }
            con.disconnect();
            return true;
         } else if (responseCode == 403) {
            this.errorCode = 2;
            con.disconnect();
            return false;
         } else if (responseCode == 404) {
            // A 404 and every other non-2xx status share code 1, so the listener cannot tell them
            // apart.
            this.errorCode = 1;
            con.disconnect();
            return false;
         } else {
            this.errorCode = 1;
            con.disconnect();
            return false;
         }
      } catch (FileNotFoundException e) {
         Log.d("GetPermanentTokenTask", "FileNotFoundException:" + e);
      } catch (Exception e) {
         Log.d("GetPermanentTokenTask", "Something went wrong:" + e);
         this.errorCode = 1;
      }
      return false;
   }

   @Override
   protected void onPostExecute(Boolean success) {
      if (!success) {
         // Resets the token before reporting the failure code.
         this.permanentToken = "";
         this.listener.onTokenFailed(this.errorCode);
         return;
      }
      this.listener.onTokenReceived(this.permanentToken);
   }

   @Override
   protected void onCancelled() {
      this.listener.onTokenFailed(0);
   }
}
