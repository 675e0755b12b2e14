/*
 * Shared helpers that the start scripts and UI tests use to run the app under Robolectric.
 * startServer and signIn both begin by tearing down what an earlier run left open, so every
 * scenario starts from no screens and no pending requests. open records each controller, and
 * closeScreens later destroys them in reverse order. idle, idleFor, waitUntil and settle drive the
 * main looper, each in its own way, while the server and IO threads work in real time. screenshot
 * renders any window root to a PNG file.
 */
package com.xh.aistudy.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.company.orderfood.manager.ContextManager
import com.xh.platform.PlatformSignIn
import com.xh.xhcore.common.http.XHHttpClient
import com.xh.stubserver.StudyServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app under Robolectric as a user would: starts the stand-in study server, points the
 * app's hosts at it (the xh.server.override setting), signs a user in, opens screens, waits for
 * the main looper and background requests, and saves pictures of screens under target/screens.
 */
object AppDriver {

    /**
     * The user id that signIn signs in with; the second argument passed with it is always 0.
     */
    const val USER_ID = "1001"

    /**
     * Holds every controller that open creates, oldest first, until closeScreens destroys and
     * clears them.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Closes the screens and requests an earlier run left open in this JVM: ContextManager and the
     * HTTP client are process-wide singletons, and Robolectric keeps them from one test to the next.
     */
    fun closeScreens() {
        // Newest screens are torn down first, and each teardown is wrapped on its own, so one
        // controller that throws (for example one already destroyed) does not keep the rest open.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // Also finishes activities that were started without open, because ContextManager tracks
        // those as well.
        ContextManager.instance.finishAllActivities()
        // Requests still running for those screens would hold OkHttp's per-host slots.
        XHHttpClient.get().dispatcher.cancelAll()
        // Drops idle pooled connections so that a new run does not reuse a socket from an earlier
        // one.
        XHHttpClient.get().connectionPool.evictAll()
    }

    fun startServer(): StudyServer {
        closeScreens()
        // Port 0 lets the OS pick a free port; origin() is read only after the server has started.
        val server = StudyServer.start(0)
        System.setProperty("xh.server.override", server.origin())
        return server
    }

    fun signIn() {
        closeScreens()
        PlatformSignIn.signIn(USER_ID, 0)
    }

    /**
     * Runs every task already due on the main looper without moving its clock. Delayed posts stay
     * queued until idleFor moves the clock past them.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, with short real pauses for IO threads, until [condition] holds. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        // Timing uses the wall clock, not the looper clock, so that real server and IO threads get
        // real time to finish.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last pass after the timeout catches a condition that became true during the final
        // sleep. A timeout returns false instead of throwing, so `waitUntil(3000) { false }` is
        // simply a 3-second real wait that keeps the looper running.
        idle()
        return condition()
    }

    /** Like [waitUntil], moving the looper clock 20 ms a turn, so that requested layout passes (scrolls) run. */
    fun settle(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        waitUntil(timeoutMillis) { idleFor(20); condition() }

    /** Opens the activity an intent names, through its whole start-up. */
    fun <T : Activity> open(clazz: Class<T>, intent: Intent? = null): ActivityController<T> {
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // idle that follows runs whatever those callbacks posted.
        val controller = Robolectric.buildActivity(clazz, intent).setup()
        opened.add(controller)
        idle()
        return controller
    }

    /** The activity the given one started last, opened with that intent. */
    fun openNext(from: Activity): ActivityController<out Activity>? {
        // Robolectric removes the intent from the shadow's queue when it is read, so a second call
        // returns the next one or null.
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val clazz = Class.forName(intent.component!!.className) as Class<Activity>
        return open(clazz, intent)
    }

    /** Draws the activity's window into target/screens/<name>.png and returns the file. */
    fun screenshot(activity: Activity, name: String): File = screenshot(activity.window.decorView.rootView, name)

    /** Draws a view (a window's root: the activity's, a popup's, a dialog's) into target/screens/<name>.png. */
    fun screenshot(view: View, name: String): File {
        // Bitmap.createBitmap rejects a width or height of zero, which is what a view that was
        // never laid out reports, so both are clamped to at least 1.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // The path is relative to the working directory of the test JVM.
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
