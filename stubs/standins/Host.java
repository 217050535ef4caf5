/*
 * Stand-in for the parts of an Android device and its user that Robolectric leaves to the caller:
 * a new process, the device's ANDROID_ID and its HTTPS client, the user answering a permission
 * request or the prompt to turn Bluetooth on, the system starting the activity an intent names, and
 * time passing while background work finishes.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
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
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    /** The requests that the user has answered. */
    private static final Set<ShadowActivity.IntentForResult> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());

    private Host() {}

    /** A new app process on a device with an ANDROID_ID: no DataHandler is left from an earlier one. */
    public static void newProcess() throws Exception {
        // Only the DataHandler singleton is reset. A real new process would also clear every other
        // static, such as WeightActivity.isActive, which keeps its value here.
        Field instance = DataHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Android's own HTTPS client and host name check, which the JVM's java.net.URL lacks; once a JVM.
        if (System.getProperties().putIfAbsent("standins.https", "android") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        }
        // Every run gets this one fixed ANDROID_ID, whereas a real device reports its own.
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

    /**
     * The user answers the activity's last permission request, once the app has asked for it in full
     * (the request is on the activity and its intent has been started); false when there is none.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent asked = takeRequest(PackageManager.ACTION_REQUEST_PERMISSIONS, started -> shadow.getLastRequestedPermission() != null
                && started.requestCode == shadow.getLastRequestedPermission().requestCode
                && ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest"));
        if (asked == null) {
            return false;
        }
        String[] permissions = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        // Every requested permission gets the same answer. The real Android dialog lets the user
        // grant some permissions and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The user answers the app's prompt to turn Bluetooth on; false when there is none. */
    public static boolean answerBluetooth(Activity activity, boolean turnOn) throws InterruptedException {
        Intent asked = takeRequest(BluetoothAdapter.ACTION_REQUEST_ENABLE, started -> true);
        if (asked == null) {
            return false;
        }
        shadowOf(activity).receiveResult(asked, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Waits for the app's request for a result with this action that is not yet answered and that
     * the condition accepts, wherever it stands among the activities started, and marks it answered;
     * null when none comes within ten seconds.
     */
    private static Intent takeRequest(String action, Predicate<ShadowActivity.IntentForResult> accepted) throws InterruptedException {
        ShadowInstrumentation instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // A copy, as the app may start an activity on another thread meanwhile
        if (!idleUntil(() -> (found[0] = Arrays.stream(started.toArray(new ShadowActivity.IntentForResult[0]))
                .filter(request -> request != null && !ANSWERED.contains(request) && action.equals(request.intent.getAction()) && accepted.test(request))
                .findFirst().orElse(null)) != null)) {
            return null;
        }
        ANSWERED.add(found[0]);
        return found[0].intent;
    }

    /**
     * The system starts the app's own activity that it last asked for, passing over the requests it
     * made to the system after it; null when there is none.
     */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(from.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && from.getPackageName().equals(intent.getComponent().getPackageName())) {
                Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(target, intent).setup().get();
            }
        }
        return null;
    }
}
