/*
 * Drives WeightActivity end to end under Robolectric. Before each test a fresh process is
 * simulated and Backend is started. The cook then logs in through LoginActivity's form, the
 * permission request is granted, and the test follows to the activity that login starts. Scale
 * broadcasts feed the shown weight and the recorded waste. DataHandler holds local records and the
 * recording state, which are checked against what Backend received. Delayed work such as the
 * minute refresh and the Bluetooth watchdog is reached by advancing the main looper's clock.
 */
package com.beltetec.ioliving.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltetec.ioliving.R;

import app.data.DataHandler;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.Backend;
import standins.Host;
import standins.Scale;

@RunWith(RobolectricTestRunner.class)
public class WeightActivityTest {
    /**
     * The login username, and the key under which Backend.records and Backend.account find this
     * user's uploads and account data.
     */
    private static final String COOK = "cook@example.com";
    /**
     * The id the Scale broadcasts under; the tests expect it back as deviceUid in uploaded records
     * and as id in status reports.
     */
    private static final long SCALE_ID = 0xC0FFEE123456L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Scale scale = new Scale(SCALE_ID);
    private Backend backend;
    private WeightActivity screen;

    /**
     * Runs before every test, so each test starts logged in on a WeightActivity with an empty
     * DataHandler.
     */
    @Before
    public void logIn() throws Exception {
        // Must come before anything touches DataHandler, so no singleton from an earlier test
        // carries its state into this one.
        Host.newProcess();
        backend = Backend.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEdit)).setText(COOK);
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("kitchen1");
        login.findViewById(R.id.loginButton).performClick();
        // Holds only if the login reached the point of asking for permissions within ten seconds,
        // so it also proves the login succeeded.
        assertTrue(Host.answerPermissions(login, true));
        // Follow builds the activity the login started; the cast fails the setup if that was not a
        // WeightActivity.
        screen = (WeightActivity) Host.follow(login);
    }

    @After
    public void stopBackend() {
        // Frees the loopback HTTPS port, so the next test's Backend.start can bind it again.
        backend.stop();
    }

    /** Eleven equal samples: (sample - tare 200) * slope 1.5 grams. */
    private void weigh(int sample) {
        // The samples are equal, so the averaging never stops early and the reading is exact:
        // weigh(1200) gives (1200 - 200) * 1.5 = 1500 g.
        int[] samples = new int[11];
        Arrays.fill(samples, sample);
        // A result of 1 means exactly one scan, this screen's, received the broadcast.
        assertEquals(1, scale.broadcast(samples));
    }

    private String shownWeight() {
        return ((TextView) screen.findViewById(R.id.weightText)).getText().toString();
    }

    private void choose(int position) {
        ListView list = screen.findViewById(R.id.subcategoryList);
        // The view is null and the id equals the position; in these tests position 0 ends up as
        // category 11 and position 2 as 21.
        list.performItemClick(null, position, position);
    }

    private static void idleFor(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task that falls due
        // within it, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void aBroadcastShowsTheWeight() {
        assertEquals(1, scale.broadcast(1200, 1201, 1203, 1199, 1300, 1200));

        // (1200.75 - 200) * 1.5: the samples are averaged until one differs from the first by more than 5
        assertEquals("1501 g", shownWeight());
        // The static flag stays true while a WeightActivity is up; the last test shows it turning
        // false.
        assertTrue(WeightActivity.isActive);

        // Leaving a screen stops its scan
        ActivityController<WeightActivity> another = Robolectric.buildActivity(WeightActivity.class).setup();
        // Two scans now hear the scale: the one from setup and the second screen's own.
        assertEquals(2, scale.broadcast(1200));
        another.pause().stop().destroy();
        // Back to one after the second screen is destroyed, while the setup screen keeps scanning.
        assertEquals(1, scale.broadcast(1200));
    }

    @Test
    public void recordsAreStoredUploadedAndCleared() throws Exception {
        // The same singleton the activity uses, so its values show what the screen stored.
        DataHandler session = DataHandler.getInstance(context);
        Button button = screen.findViewById(R.id.recordButton);
        assertEquals("Start", button.getText().toString());
        weigh(1200);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // The empty level comes from the reading at Start: weigh(1200) gives (1200 - 200) * 1.5 =
        // 1500.
        assertEquals(1500, session.getEmptyLevel());

        weigh(1400);
        choose(0);
        // Choosing a subcategory records and uploads. The wait ends only when Backend has the
        // record and the local table is empty again.
        assertTrue(Host.idleUntil(() -> backend.records(COOK).length() == 1 && session.getWasteRecordCount() == 0));
        weigh(1500);
        choose(2);
        // The weight is taken from the previous reading: weigh(1400) gives 1800, so 1800 - 1500 =
        // 300. weigh(1500) gives 1950, so 1950 - 1800 = 150, not 1950 - 1500 = 450.
        assertTrue(Host.idleUntil(() -> backend.records(COOK).length() == 2 && session.getWasteRecordCount() == 0));

        JSONArray records = backend.records(COOK);
        assertEquals(11, records.getJSONObject(0).getInt("category"));
        assertEquals(300, records.getJSONObject(0).getDouble("weight"), 0);
        assertEquals(21, records.getJSONObject(1).getInt("category"));
        assertEquals(150, records.getJSONObject(1).getDouble("weight"), 0);
        assertEquals(SCALE_ID, records.getJSONObject(1).getLong("deviceUid"));
        // The last chosen subcategory is kept in the default shared preferences as a string.
        assertEquals("21", android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("weight_sub_category_id", ""));

        // The recording state survives a restart, and the screen opens in it
        Host.newProcess();
        // DataHandler was reset, so the recording state below can only have come from storage.
        WeightActivity restarted = Robolectric.buildActivity(WeightActivity.class).setup().get();
        // Its first broadcast loads the data again
        assertEquals(2, scale.broadcast(1200));
        ListView restartedList = restarted.findViewById(R.id.subcategoryList);
        // The account's three subcategories reappear once the reload triggered by that broadcast
        // finishes.
        assertTrue(Host.idleUntil(() -> restartedList.getAdapter().getCount() == 3));
        Button restartedButton = restarted.findViewById(R.id.recordButton);
        assertEquals("Stop", restartedButton.getText().toString());
        restartedButton.performClick();
        assertEquals("Start", restartedButton.getText().toString());
        assertFalse(DataHandler.getInstance(context).isRecording());
    }

    @Test
    public void aFailedUploadKeepsTheRecordsForTheNextOne() throws Exception {
        DataHandler session = DataHandler.getInstance(context);
        // Kept so the valid token can be restored after the failed upload.
        String token = session.getAuthToken();
        weigh(1200);
        screen.findViewById(R.id.recordButton).performClick();

        weigh(1400);
        // Backend finds no account for an unknown token and answers the sync with 403.
        session.setAuthToken("revoked");
        choose(0);
        // Waits until the rejected upload has been answered, before the token is restored.
        assertTrue(Host.idleUntil(() -> backend.log().contains("POST sync_weight_scale_v2.php -> 403")));
        session.setAuthToken(token);
        weigh(1500);
        choose(2);

        assertTrue(Host.idleUntil(() -> backend.records(COOK).length() == 2 && session.getWasteRecordCount() == 0));
        // Exactly one successful sync means the record that failed was kept and sent together with
        // the next one, not in a retry of its own.
        assertEquals(1, backend.log().stream().filter(line -> line.equals("POST sync_weight_scale_v2.php -> 200")).count());
    }

    @Test
    public void theDataIsRefreshedAndTheStatusReportedEveryMinute() throws Exception {
        // Changes the account Backend serves, so only a fresh data request can bring the fourth
        // subcategory.
        backend.account(COOK).getJSONArray("food_waste_categories").getJSONObject(1).getJSONArray("subcategories")
                .put(new JSONObject("{id: 22, name: 'Bones', price: 0, co2_impact: 0.1}"));
        weigh(1200);
        // No status report is sent on the first reading.
        assertTrue(backend.statuses().isEmpty());

        idleFor(Duration.ofSeconds(30));
        weigh(1200);
        // 30 s plus 31 s is 61 s, just past the first minute.
        idleFor(Duration.ofSeconds(31));
        weigh(1200);

        ListView list = screen.findViewById(R.id.subcategoryList);
        assertTrue(Host.idleUntil(() -> backend.statuses().size() == 1 && list.getAdapter().getCount() == 4));
        // The item text is the category's name, then the subcategory's name.
        assertEquals("Kitchen waste: Bones", list.getAdapter().getItem(3));
        JSONObject status = backend.statuses().get(0);
        assertEquals(SCALE_ID, status.getLong("id"));
        assertEquals(COOK, status.getString("email"));
    }

    @Test
    public void aSilentScaleTurnsBluetoothOffAndIsShownAfterTenMinutes() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TextView state = screen.findViewById(R.id.stateText);
        // A reading in the first period, so only the later period goes without a result.
        weigh(1200);

        // The first period still had a result; the second is silent for a minute
        idleFor(Duration.ofMillis(120_150));
        // At 120.15 s, past two one-minute periods, the silent scale has turned the adapter off.
        assertFalse(adapter.isEnabled());
        idleFor(Duration.ofMillis(100));
        // By 120.25 s the adapter is back on, so it is off for less than 100 ms.
        assertTrue(adapter.isEnabled());
        // The state text stays hidden through that restart; the next lines show it appearing after
        // ten more minutes.
        assertEquals(View.GONE, state.getVisibility());

        idleFor(Duration.ofMinutes(10));
        assertEquals(View.VISIBLE, state.getVisibility());
        // By then the screen reports itself inactive as well.
        assertFalse(WeightActivity.isActive);
    }
}
