// Stand-in for the analytics service, which is outside this app and not rebuilt: it writes each event to
// the log under the tag "Analytics".
package com.wellaren.manager;

import android.util.Log;

public final class Analytics {

    public void trackModule(String guid) {
        Log.i("Analytics", "module " + guid);
    }
}
