/*
 * Drives LoginActivity through Robolectric against a Backend started before and stopped after each
 * test. The tests check field errors, the error message, the stored token, the requests listed in
 * backend.log() and whether WeightActivity was started. Helpers launch the activity from the
 * launcher intent, fill and submit the form, and read visibility, errors and the queue of started
 * activities. Host answers the permission and Bluetooth requests and idles until a condition
 * holds. The weight screen opens only after the token request, the data load and the permission
 * answers have all succeeded.
 */
package com.beltetec.ioliving.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.ioliving.R;

import app.data.DataHandler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import standins.Backend;
import standins.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The backend accepts this account with password kitchen1 and refuses kitchen2.
     */
    private static final String COOK = "cook@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    /**
     * A new Backend for each test keeps backend.log() limited to that test's requests.
     */
    @Before
    public void startBackend() throws Exception {
        Host.newProcess();
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Launched through the package's launcher intent, so LoginActivity must be the launcher
     * activity; setup() takes it through create, start and resume.
     */
    private LoginActivity launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * Sets both fields and clicks once; the form checks and any request start from that click.
     */
    private static void logIn(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.usernameEdit)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static boolean formShown(LoginActivity activity) {
        return activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE;
    }

    /**
     * getError() is null when the field shows no error.
     */
    private static CharSequence error(LoginActivity activity, int field) {
        return ((TextView) activity.findViewById(field)).getError();
    }

    private static String message(LoginActivity activity) {
        TextView errorField = activity.findViewById(R.id.errorTextView);
        // A hidden error view reads as "", the same as an empty one.
        return errorField.getVisibility() == View.VISIBLE ? errorField.getText().toString() : "";
    }

    private boolean weightScreenStarted() {
        // Peeks without consuming, so a later getNextStartedActivity still returns the same
        // intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return started != null && started.getComponent() != null
                && WeightActivity.class.getName().equals(started.getComponent().getClassName());
    }

    /** How often the weight screen was started since the last look. */
    private int weightScreensStarted() {
        int count = 0;
        // The condition peeks and the update step pops, so every queued start is counted once and
        // the queue is left empty.
        for (; shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            count += weightScreenStarted() ? 1 : 0;
        }
        return count;
    }

    private void goOffline() {
        // A null active network is how the app sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String storedToken() {
        // "" is the default, so a cleared token and one never stored both read as empty.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("authtoken", "");
    }

    @Test
    public void launcherIntentShowsTheLoginForm() {
        LoginActivity activity = launch();

        // With no stored token the launch stays on the form, and the progress view is invisible
        // but still laid out.
        assertTrue(formShown(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.usernameEdit)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void logInLoadsTheDataAndOpensTheWeightScreen() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, COOK, "kitchen1");

        // The weight screen waits for the permission answers.
        assertTrue(Host.answerPermissions(activity, true));
        assertTrue(weightScreenStarted());
        // NEW_TASK | CLEAR_TASK leaves the weight screen as the only activity; this call also
        // takes the intent off the queue.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                shadowOf(activity.getApplication()).getNextStartedActivity().getFlags());
        DataHandler session = DataHandler.getInstance(context);
        // The same token is kept in preferences and in the session.
        assertNotEquals("", storedToken());
        assertEquals(storedToken(), session.getAuthToken());
        // One scale and two categories are what the backend serves to this account.
        assertEquals(1, session.getBluetoothScaleDevices().size());
        assertEquals(2, session.getFoodWasteCategories().size());
        // The token request comes before the data load, and each is made once.
        assertEquals(List.of("POST get_permanent_token.php -> 200", "GET get_sample_v2.php -> 200"), backend.log());
    }

    @Test
    public void formChecksKeepTheLoginFromStarting() {
        LoginActivity activity = launch();

        // An empty email fails as required, a malformed one as invalid, and "ki" fails as an
        // invalid password.
        logIn(activity, "", "kitchen1");
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.usernameEdit));
        logIn(activity, "cook.example.com", "kitchen1");
        assertEquals(activity.getString(R.string.error_invalid_email), error(activity, R.id.usernameEdit));
        logIn(activity, COOK, "ki");
        assertEquals(activity.getString(R.string.error_invalid_password), error(activity, R.id.passwordEdit));
        // Each click runs the checks again, so the earlier email error is gone once the email is
        // valid.
        assertNull(error(activity, R.id.usernameEdit));

        assertTrue(formShown(activity));
        // No request reaches the backend while a check fails.
        assertTrue(backend.log().isEmpty());
    }

    @Test
    public void offlineLoginShowsTheNetworkError() {
        LoginActivity activity = launch();
        // Going offline after launch but before the click stops the login before any request.
        goOffline();
        logIn(activity, COOK, "kitchen1");

        assertEquals(activity.getString(R.string.label_network_error), message(activity));
        assertTrue(backend.log().isEmpty());
    }

    @Test
    public void aRunningLoginIsNotRepeated() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, COOK, "kitchen1");
        // A second click while the first login runs must not start another token request.
        activity.findViewById(R.id.loginButton).performClick();

        assertTrue(Host.answerPermissions(activity, true));
        // Only token requests are counted, leaving out the data load that follows.
        assertEquals(1, backend.log().stream().filter(line -> line.contains("get_permanent_token")).count());
    }

    @Test
    public void wrongPasswordMarksThePasswordField() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, COOK, "kitchen2");

        assertTrue(Host.idleUntil(() -> formShown(activity)));
        assertEquals(activity.getString(R.string.error_incorrect_password), error(activity, R.id.passwordEdit));
        // A refused login stores no token.
        assertEquals("", storedToken());
    }

    @Test
    public void otherServerFailuresShowTheNetworkErrorOrNothing() throws Exception {
        LoginActivity unreachable = launch();
        // With the backend stopped, the request cannot connect.
        backend.stop();
        logIn(unreachable, COOK, "kitchen1");

        assertTrue(Host.idleUntil(() -> formShown(unreachable)));
        assertEquals(unreachable.getString(R.string.label_network_error), message(unreachable));

        // errorCode 0 (a cancelled request) and a 2xx with an empty token
        LoginActivity activity = launch();
        // The listener methods are called directly; idling the main looper lets the UI work they
        // post run before the checks.
        activity.onTokenFailed(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", message(activity));
        assertNull(error(activity, R.id.passwordEdit));
        // A success with an empty token is handled like a refused password.
        activity.onTokenReceived("");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_incorrect_password), error(activity, R.id.passwordEdit));
    }

    @Test
    public void answersWithoutTheTokenOrTheDataBringTheFormBack() throws Exception {
        LoginActivity activity = launch();
        // 2xx answers to the data load, as a captive portal may give: not JSON, then JSON without the data
        backend.answerInstead("get_sample_v2.php", "<html>Sign in to the Wi-Fi</html>");
        logIn(activity, COOK, "kitchen1");
        assertTrue(Host.idleUntil(() -> formShown(activity)));
        // Data that is not JSON brings the form back without a message.
        assertEquals("", message(activity));
        backend.answerInstead("get_sample_v2.php", "{}");
        logIn(activity, COOK, "kitchen1");
        assertTrue(Host.idleUntil(() -> formShown(activity)));
        // JSON without the data shows the server error.
        assertEquals(activity.getString(R.string.error_login_server), message(activity));

        // A 2xx to the token request without the token header
        backend.answerInstead("get_permanent_token.php", "<html>Sign in to the Wi-Fi</html>");
        logIn(activity, COOK, "kitchen1");
        assertTrue(Host.idleUntil(() -> formShown(activity)));
        assertEquals(activity.getString(R.string.error_incorrect_password), error(activity, R.id.passwordEdit));
        // None of the three answers opened the weight screen.
        assertFalse(weightScreenStarted());
    }

    @Test
    public void aStoredTokenLoadsTheDataWithoutTheForm() throws Exception {
        LoginActivity first = launch();
        logIn(first, COOK, "kitchen1");
        assertTrue(Host.answerPermissions(first, true));

        // After the queue is cleared, only the second launch can add a start.
        shadowOf(first.getApplication()).clearNextStartedActivities();
        Host.newProcess();
        launch();

        // The permissions were granted at the first login, so none is asked for again.
        assertTrue(Host.idleUntil(this::weightScreenStarted));
        // The last request is the data load alone, so the stored token replaced the token request.
        assertEquals("GET get_sample_v2.php -> 200", backend.log().get(backend.log().size() - 1));
    }

    @Test
    public void aStoredTokenOfflineShowsTheErrorAndKeepsTheForm() throws Exception {
        // commit() writes the token synchronously, before the activity reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authtoken", "stored").commit();
        goOffline();
        LoginActivity activity = launch();

        // The stored token starts a login at launch; offline it fails with the network message and
        // leaves the form and its button usable.
        assertEquals(activity.getString(R.string.label_network_error), message(activity));
        assertTrue(formShown(activity));
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertTrue(backend.log().isEmpty());
    }

    @Test
    public void storedCredentialsArePrefilledAndClearedFromTheMenu() {
        // Without stored credentials the options menu adds no item.
        RoboMenu noMenu = new RoboMenu(context);
        launch().onCreateOptionsMenu(noMenu);
        assertEquals(0, noMenu.size());

        // Stored credentials fill both fields at the next launch.
        DataHandler.getInstance(context).setUserCredentials(COOK, "kitchen1");
        LoginActivity activity = launch();
        EditText email = activity.findViewById(R.id.usernameEdit);
        EditText password = activity.findViewById(R.id.passwordEdit);
        assertEquals(COOK, email.getText().toString());
        assertEquals("kitchen1", password.getText().toString());
        RoboMenu menu = new RoboMenu(context);
        activity.onCreateOptionsMenu(menu);
        // The clear item is handled and empties both the fields and the stored credentials.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.clear)));

        assertEquals("", email.getText().toString());
        assertEquals("", password.getText().toString());
        assertEquals("", DataHandler.getInstance(context).getUsername());
        assertEquals("", DataHandler.getInstance(context).getPassword());
    }

    @Test
    public void noEnabledScaleDropsTheTokenAndShowsTheServerError() throws Exception {
        LoginActivity activity = launch();
        // This account logs in, but its data holds no enabled scale.
        logIn(activity, "manual@example.com", "paper22");

        assertTrue(Host.answerPermissions(activity, true));
        assertTrue(Host.idleUntil(() -> formShown(activity)));
        assertEquals(activity.getString(R.string.error_login_server), message(activity));
        assertFalse(weightScreenStarted());
        // The token is dropped from preferences and from the session alike.
        assertEquals("", storedToken());
        assertEquals("", DataHandler.getInstance(context).getAuthToken());
    }

    @Test
    public void aRefusedPermissionClosesTheApp() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, COOK, "kitchen1");

        assertTrue(Host.answerPermissions(activity, false));
        // A refused permission finishes the activity instead of opening the weight screen.
        assertTrue(activity.isFinishing());
        assertFalse(weightScreenStarted());
    }

    @Test
    public void belowAndroid12TheWeightScreenOpensOnceLocationAndBluetoothAreBothAllowed() throws Exception {
        // SDK_INT is a static field shared by every test in the JVM, so it is saved here and
        // restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        // Forces API level 30, below Android 12, where the location permission and Bluetooth are
        // answered in separate steps.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            LoginActivity activity = launch();
            logIn(activity, COOK, "kitchen1");
            assertTrue(Host.answerPermissions(activity, true));
            assertTrue(Host.answerBluetooth(activity, true));
            // A single start after both answers shows the screen opens once, not once per answer.
            assertEquals(1, weightScreensStarted());

            // The location was allowed at the first login; refusing Bluetooth now closes the app
            LoginActivity again = launch();
            assertTrue(Host.answerBluetooth(again, false));
            assertTrue(again.isFinishing());
            // Counts only starts made since the first count emptied the queue.
            assertEquals(0, weightScreensStarted());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
