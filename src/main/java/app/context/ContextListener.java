/*
 * Callback interface that hands its implementer an Android Context to use.
 */
package app.context;

import android.content.Context;

public interface ContextListener {
    void onContextAvailable(Context context);
}
