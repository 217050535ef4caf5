/*
 * WeightActivity deletes the stored records only when success is true.
 */
package app.listeners;

/**
 * Told whether a SyncWeightDataTask uploaded the stored waste records.
 */
public interface SyncListener {
    void onSyncFinished(Boolean success);
}
