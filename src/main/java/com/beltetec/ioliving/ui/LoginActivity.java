package com.beltetec.ioliving.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.beltetec.ioliving.R;

import app.listeners.DataLoadListener;
import app.listeners.PermanentTokenListener;

import app.data.DataHandler;

import app.network.GetDataTask;
import app.network.PermanentTokenTask;

import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;

/**
 * Login screen. A stored token skips the form and loads data straight away. Otherwise the chain is
 * token request, then data load, then permissions, then the next activity.
 */
public class LoginActivity extends AppCompatActivity implements PermanentTokenListener, DataLoadListener
{
    private DataHandler session;
    private PermanentTokenTask loginTask = null;
    private GetDataTask dataTask = null;

    private View progressView;  // Progress spinner view
    private View loginForm;     // Login form view

    private EditText emailField;
    private EditText passwordField;

    private ActivityResultLauncher<String[]> permissionLauncher;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;
    private int pendingResults;  // Requests launched by requestPermissions that are not yet answered

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("LoginActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Define app activity launchers
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleBluetoothResult(result));
        // Both launchers are registered in onCreate, because AndroidX rejects registration once
        // the activity has started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionResults(result));

        // Initialize login page
        emailField = findViewById(R.id.usernameEdit);
        passwordField = findViewById(R.id.passwordEdit);

        Button mLoginButton = findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(v -> onLoginClick(v));

        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        // Read user data if it is stored from last time
        session = DataHandler.getInstance(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // An empty string means no token is stored. Only a stored token starts the automatic data
        // load. When offline, the error is shown and the form stays usable.
        String sessionToken = settings.getString("authtoken", "");
        if (!Objects.equals(sessionToken, ""))
        {
            if (isOffline())
            {
                TextView errorField = findViewById(R.id.errorTextView);
                errorField.setText(getString(R.string.label_network_error));
                errorField.setVisibility(View.VISIBLE);
            }
            else
            {
                dataTask = new GetDataTask(session, this);
                dataTask.execute((Void) null);
            }
        }

        session.markStartTime();
        if (session.getUsername().length() > 0)
        {
            emailField.setText(session.getUsername(), TextView.BufferType.EDITABLE);
            // The password is prefilled only when a username is also stored.
            if (session.getPassword().length() > 0)
            {
                passwordField.setText(session.getPassword(), TextView.BufferType.EDITABLE);
            }
        }
    }

    @SuppressLint("HardwareIds")
    private boolean attemptLogin()
    {
        Log.v("LoginActivity", "attemptLogin()");

        // Don't call this twice
        if (loginTask != null)
            return false;

        // Guard against invalid state
        TextView errorField = findViewById(R.id.errorTextView);
        // The offline check comes before errors are cleared, so a stale message is replaced by the
        // network error.
        if (isOffline())
        {
            // Show network error
            errorField.setText(getString(R.string.label_network_error));
            errorField.setVisibility(View.VISIBLE);
            return false;
        }
        errorField.setText("");
        errorField.setVisibility(View.INVISIBLE);

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // An empty password skips validation and is still sent with the request.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password))
        {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email))
        {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }
        else if (!isEmailValid(email))
        {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // focusView is set whenever cancel is true. Email is checked last, so it wins focus when
        // both fields fail.
        if (cancel)
        {
            // There was an error; don't attempt login and focus the first form field with an error
            focusView.requestFocus();
        }
        else
        {
            // Show a progress spinner, and kick off a background task to perform the user login attempt
            showProgress(true);
            // Credentials are stored before the token request, so they persist even if that
            // request fails.
            session.setUserCredentials(email, password);

            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            // Parsed as hex and cut to the low 64 bits, so "FFFFFFFFFFFFFFFF" becomes -1. Non-hex
            // text throws NumberFormatException.
            long androidIdRawL = new BigInteger(androidId, 16).longValue();
            loginTask = new PermanentTokenTask(email, password, androidIdRawL, this);
            loginTask.execute((Void) null);
        }

        // Returns true even when validation cancelled the attempt; false only when a task is
        // running or the device is offline.
        return true;
    }

    private boolean isPasswordValid(String password)
    {
        // At least three characters: "ab" fails, "abc" passes.
        return password.length() > 2;
    }

    private boolean isEmailValid(String email)
    {
        // Only requires an '@', so "a@" passes.
        return email.contains("@");
    }

    //region Progress bar
    private void hideProgress()
    {
        // Show the login input. Hide the progress bar in the same go.
        showProgress(false);
    }

    private void showServerError()
    {
        // Show the login input. Hide the progress bar in the same go.
        showProgress(false);

        // Show server error. Don't give further info.
        TextView errorField = findViewById(R.id.errorTextView);
        errorField.setText(getString(R.string.error_login_server));
        errorField.setVisibility(View.VISIBLE);
    }

    private void showPasswordError()
    {
        // Show the login input. Hide the progress bar in the same go.
        showProgress(false);

        // Show error field for the password
        passwordField.setError(getString(R.string.error_incorrect_password));
        passwordField.requestFocus();
    }

    private void showProgress(final boolean show)
    {
        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Fade the login form and the progress bar in or out.
        loginForm.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                loginForm.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });
        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.v("LoginActivity", "onCreateOptionsMenu()");
        // Show context menu (clear session)
        if (session.getUsername().length() > 0)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_menu_login, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Clear the stored credentials and the login form
        if (item.getItemId() == R.id.clear)
        {
            // Clears only the stored credentials; the saved authtoken preference stays.
            session.setUserCredentials("", "");
            emailField.setText("");
            passwordField.setText("");
            passwordField.setError(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Open next activity
    @Override
    protected void onPause()
    {
        Log.v("LoginActivity", "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.v("LoginActivity", "onResume()");
        super.onResume();
    }

    private void openNextActivity()
    {
        Log.v("LoginActivity", "openNextActivity()");
        // At least one scale device is required. Otherwise the token is dropped from both
        // preferences and the session, so the next launch shows the form instead of loading
        // automatically.
        if (session.getBluetoothScaleDevices().size() > 0)
        {
            Intent intent = new Intent(this, WeightActivity.class);
            // Clearing the task keeps Back from returning to the login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else
        {
            // No devices available. Drop the stored token and show an error.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.remove("authtoken");
            editor.apply();
            session.setAuthToken("");
            runOnUiThread(this::showServerError);
        }
    }
    //endregion

    private boolean isOffline()
    {
        Log.v("LoginActivity", "checkOffline()");
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = false;
        NetworkInfo networkInfo = null;
        // A missing ConnectivityManager or a missing active network counts as offline.
        if (cm != null)
        {
            networkInfo = cm.getActiveNetworkInfo();
            networkAvailable = networkInfo != null && networkInfo.isConnected();
        }
        if (networkInfo != null)
            Log.d("LoginActivity", "DetailedState: " + networkInfo.getDetailedState());
        if (!networkAvailable)
            Log.e("LoginActivity", "checkNetwork() no network");
        return !networkAvailable;
    }

    private void requestPermissions()
    {
        // On Android 12 and later, Bluetooth scan and connect are runtime permissions. On older
        // versions only location is requested, and the enable-Bluetooth prompt is launched
        // alongside it. Any refusal exits; the next activity opens once every request is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingResults = 1;
            String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            permissionLauncher.launch(permissions);
        }
        else
        {
            pendingResults = 2;
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
            permissionLauncher.launch(permissions);

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothLauncher.launch(enableBtIntent);
        }
    }

    //region Event handlers
    @Override
    public void onTokenReceived(String permanentKey)
    {
        Log.v("LoginActivity", "GetPermanentTokenCompleted()");
        // Clearing the task lets attemptLogin run again.
        loginTask = null;

        // An empty key is treated as rejected credentials.
        if (permanentKey.length() > 0)
        {
            // Got a token. Put it in storage.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = settings.edit();
            // Saved under the same key that onCreate reads on the next launch.
            editor.putString("authtoken", permanentKey);
            editor.apply();
            session.setAuthToken(permanentKey);

            // Continue by loading the data with the new token
            dataTask = new GetDataTask(session, this);
            dataTask.execute((Void) null);
        }
        else
        {
            // Got an empty token. Display error message.
            runOnUiThread(this::showPasswordError);
        }
    }

    @Override
    public void onTokenFailed(int errorCode)
    {
        Log.v("LoginActivity", "GetPermanentTokenError()");
        loginTask = null;
        // Posted to the UI thread because the handler touches views.
        runOnUiThread(() -> handleLoginError(errorCode));
    }

    private void onLoginClick(View v)
    {
        attemptLogin();
    }

    private void handleLoginError(int errorCode)
    {
        // Show the login input. Hide the progress bar in the same go.
        showProgress(false);
        TextView messageLabel = findViewById(R.id.errorTextView);

        // todo: Translate error code to message
        switch (errorCode)
        {
            case 1:  // Offline
                messageLabel.setText(getString(R.string.label_network_error));
                messageLabel.setVisibility(View.VISIBLE);
                break;
            case 2:  // Wrong username/password
                passwordField.setError(getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
                break;
        }
    }
    //endregion

    private void handlePermissionResults(Map<String, Boolean> result) {
        // allMatch on an empty map is true, so an empty result also proceeds.
        if (result.values().stream().allMatch(granted -> granted)) {
            if (--pendingResults == 0) {
                openNextActivity();
            }
        } else {
            // Quiet exit
            finishAffinity();
        }
    }

    private void handleBluetoothResult(ActivityResult result)
    {
        // Any result other than RESULT_OK, including cancel, closes every activity in the task.
        if (result.getResultCode() != Activity.RESULT_OK)
        {
            // Bluetooth now required. Quiet exit
            finishAffinity();
        }
        else if (--pendingResults == 0)
        {
            // Continue the app
            openNextActivity();
        }
    }

    //region GetDataListener
    @Override
    public void onDataHandled(Boolean resultOK)
    {
        Log.v("LoginActivity", "GetDataCompleted(" + resultOK + ")");

        // A false result means the answer held no data: the form comes back with the server error.
        if (resultOK)
        {
            requestPermissions();
        }
        else
        {
            runOnUiThread(this::showServerError);
        }
    }

    @Override
    public void onDataLoadFailed(int errorCode)
    {
        Log.v("LoginActivity", "GetDataError()");
        // A data error only restores the form; no message is shown.
        runOnUiThread(this::hideProgress);
    }
    //endregion
}
