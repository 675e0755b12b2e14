// Stand-in for Tencent Matrix trace 0.6.0: the real one crashes under Robolectric (its first i() reflects on ActivityThread.sCurrentActivityThread, left null there, and its timer thread races the clock).
package com.tencent.matrix.trace.core;

import android.app.Activity;

/** Method-trace markers; tracing is off, so these record nothing. */
public final class AppMethodBeat {

    private AppMethodBeat() {
    }

    /** Method entry marker. */
    public static void i(int methodId) {
    }

    /** Method exit marker. */
    public static void o(int methodId) {
    }

    /** Activity window-focus marker. */
    public static void at(Activity activity, boolean isFocus) {
    }
}
