// Stand-in for the maker's xhcore library (not available here): its logger, passed on to android.util.Log.
package com.xh.xhcore.common.http.strategy;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "XHLog";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
