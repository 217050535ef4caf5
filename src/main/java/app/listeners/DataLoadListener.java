/*
 * WeightActivity implements it and rebuilds its subcategory list whatever success value arrives.
 */
package app.listeners;

/**
 * Told the outcome of a GetDataTask: onDataHandled from its background thread, onDataLoadFailed on
 * the UI thread.
 */
public interface DataLoadListener {
    void onDataHandled(Boolean success);

    void onDataLoadFailed(int errorCode);
}
