/*
 * The app's start here (README): the backend stand-in runs and Robolectric, the Android host,
 * launches the manifest's MAIN/LAUNCHER activity through its intent. Each screen shown is saved as
 * a PNG under target/ and its texts are printed. With -Demail= and -Dpassword= it logs in as a user
 * would, grants the permissions and opens the screen the app starts; with -Dsamples=1200,1201,...
 * the scale stand-in then broadcasts those samples from the chosen scale.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.ioliving.R;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int screens;

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            Host.newProcess();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            show(login);
            if (System.getProperty("email") == null) {
                return;
            }
            ((EditText) login.findViewById(R.id.usernameEdit)).setText(System.getProperty("email"));
            ((EditText) login.findViewById(R.id.passwordEdit)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.loginButton).performClick();
            View form = login.findViewById(R.id.login_form);
            Host.idleUntil(() -> shadowOf(login).getLastRequestedPermission() != null || form.getVisibility() == View.VISIBLE);
            // The permissions are always granted here; a real user may deny them, and this run
            // never takes that path.
            Host.answerPermissions(login, true);
            Activity next = Host.follow(login);
            show(next == null ? login : next);
            if (next != null && System.getProperty("samples") != null) {
                long deviceId = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("weight_device_id", "0"));
                int[] samples = Arrays.stream(System.getProperty("samples").split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
                System.out.println("scale: broadcast reached " + new Scale(deviceId).broadcast(samples) + " scan(s)");
                show(next);
            }
        } finally {
            backend.stop();
        }
    }

    private void show(Activity activity) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), saved as " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + shown + (text.getError() != null ? "  [error: " + text.getError() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
