/*
 * Stand-in for the parts of an Android device and its user that Robolectric leaves to the caller:
 * a new process, the device's ANDROID_ID and its HTTPS client, the user answering a permission
 * request or the prompt to turn Bluetooth on, the system starting the activity an intent names, and
 * time passing while background work finishes.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import app.data.DataHandler;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class Host {
    private Host() {}

    /** A new app process on a device with an ANDROID_ID: no DataHandler is left from an earlier one. */
    public static void newProcess() throws Exception {
        Field instance = DataHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Android's own HTTPS client and host name check, which the JVM's java.net.URL lacks; once a JVM.
        if (System.getProperties().putIfAbsent("standins.https", "android") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Runs the main thread's work until the condition holds, for ten seconds at the most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The user answers the activity's last permission request; false when there is none. */
    public static boolean answerPermissions(Activity activity, boolean grant) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        if (!idleUntil(() -> shadow.getLastRequestedPermission() != null)) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The user answers the activity's prompt to turn Bluetooth on; false when there is none. */
    public static boolean answerBluetooth(Activity activity, boolean turnOn) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        if (!idleUntil(() -> shadow.peekNextStartedActivityForResult() != null)) {
            return false;
        }
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The system starts the app's activity that it last asked for, or returns null when there is none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().get();
    }
}
