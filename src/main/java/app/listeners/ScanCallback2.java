package app.listeners;

/**
 * Told whether a SyncWeightDataTask uploaded the stored waste records.
 */
public interface ScanCallback2 {
    void onSyncFinished(Boolean success);
}
