/*
 * Holds the latest scan's manufacturer id, scan time and raw payload bytes.
 */
package app.data;

public class BroadcastData {
    public String manufacturerId;
    public long scanTime;
    public byte[] payload;
}
