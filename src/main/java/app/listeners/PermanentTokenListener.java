/*
 * LoginActivity implements it; an empty token is shown as an incorrect password.
 */
package app.listeners;

/**
 * Told the outcome of a PermanentTokenTask, on the UI thread.
 */
public interface PermanentTokenListener {
    void onTokenReceived(String permanentToken);

    void onTokenFailed(int errorCode);
}
