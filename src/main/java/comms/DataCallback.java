/*
 * WeightActivity implements it, reading the scale's weight on each onDataReceived.
 */
package comms;

/**
 * The owner of a CatcherCommsController: told of each new broadcast of the scanned scale, and given
 * state 0 when the scale has been silent too long.
 */
public interface DataCallback {
    void onDataReceived();

    void setState(int state);
}
