/*
 * One scale's settings from the server; enabled is false for manual scales, and slope and tare
 * calibrate readings.
 */
package app.data;

public class ScaleDevice {
    public long deviceId;
    public String nickname;
    public boolean enabled = true;

    public int maxWeight;
    public double slope;
    public double tare;
}
