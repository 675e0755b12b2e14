/*
 * Routes Runnables to the main thread through one shared Handler bound to the main looper, running
 * them inline when the caller is already there.
 */
package com.xh.common.base

import android.os.Handler
import android.os.Looper

object ViewUtils {

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    val isMainThread: Boolean
        get() = Looper.getMainLooper() == Looper.myLooper()

    fun runOnMain(runnable: Runnable) {
        if (isMainThread) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    fun runOnMainDelay(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /**
     * Drops only still-pending posts of this same Runnable instance; runs already started are
     * unaffected.
     */
    fun removeRunnable(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }
}
