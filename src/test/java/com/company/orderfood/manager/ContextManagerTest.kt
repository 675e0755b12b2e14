/*
 * Tests ContextManager, a process-wide singleton, against Robolectric activities. The tests cover
 * which activity is on top, foreground and background changes reported through the application
 * callback, exact-class finishing, and message delivery. @Before clears what earlier tests left in
 * the singleton and registers the recording callback, and @After removes it, so each test sees
 * only its own events. Activities are driven by hand through their lifecycle so that the order of
 * pause, stop and resume between two screens can be set exactly.
 */
package com.company.orderfood.manager

import android.app.Activity
import com.xh.aistudy.start.AppDriver
import com.xh.common.base.BaseVM
import com.xh.common.base.BaseVmActivity
import com.xh.common.base.BaseVmFragment
import com.xh.common.base.ViewUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** ContextManager's activity tracking, application callbacks and messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ContextManagerTest {
    /**
     * SubA extends A so the finish tests can show that matching is by exact class.
     */
    open class A : Activity()
    class SubA : A()
    class B : Activity()

    /**
     * Records each message as action/obj/whether-main-thread, so one string checks both the
     * payload and the thread.
     */
    class MsgActivity : BaseVmActivity<BaseVM>() {
        val got = mutableListOf<String>()
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
        override fun onMsgEvent(action: String, obj: Any?) { got += "$action/$obj/${ViewUtils.isMainThread}" }
    }

    class MsgFragment : BaseVmFragment<BaseVM>() {
        val got = mutableListOf<String>()
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
        override fun onMsgEvent(action: String, obj: Any?) { got += "$action/$obj/${ViewUtils.isMainThread}" }
    }

    private val cm = ContextManager.instance
    private val events = mutableListOf<String>()
    /**
     * Appends "<event> <activity class>" for each application-level callback.
     */
    private val callback = object : ContextManager.ApplicationLifecycleCallback {
        private fun add(what: String, a: Activity) { events += what + " " + a.javaClass.simpleName }
        override fun onApplicationCreate(activity: Activity) = add("create", activity)
        override fun onApplicationForeground(activity: Activity) = add("foreground", activity)
        override fun onApplicationBackground(activity: Activity) = add("background", activity)
        override fun onApplicationDestroy(activity: Activity) = add("destroy", activity)
    }

    @Before
    fun clean() {
        // The singleton outlives each test's Application: forget activities earlier tests left.
        cm.resumedActivity?.let { cm.onActivityStopped(it) }
        cm.finishAllActivities()
        cm.fragmentList.clear()
        // Registered for every test and removed in @After, so callbacks do not pile up on the
        // singleton.
        cm.registerApplicationLifecycleCallback(callback)
    }

    @After fun unregister() = cm.unregisterApplicationLifecycleCallback(callback)

    @Test
    fun tracksActivitiesAndTheApplicationsLifecycle() {
        val a = Robolectric.buildActivity(A::class.java).setup()
        assertSame(a.get(), cm.topActivity)
        assertTrue(cm.isForeground)
        // A opens B: B resumes before A stops, so the app stays in the foreground.
        a.pause()
        val b = Robolectric.buildActivity(B::class.java).setup()
        a.stop()
        assertSame(b.get(), cm.resumedActivity)
        // Starting B while A is paused fires no new application event; only the first create and
        // foreground are recorded.
        assertEquals(listOf("create A", "foreground A"), events)
        // Home and back.
        b.pause().stop()
        // With the only started activity stopped, the application counts as in the background.
        assertFalse(cm.isForeground)
        b.restart().resume()
        assertEquals(listOf("background B", "foreground B"), events.drop(2))
        // B closes back to A; the last activity gone ends the application.
        b.pause()
        a.restart().resume()
        b.stop().destroy()
        assertSame(a.get(), cm.topActivity)
        // Going back from B to A adds no events, because an activity was resumed before the other
        // stopped.
        assertEquals(4, events.size)
        a.pause().stop().destroy()
        // Destroying the last activity reports background first, then destroy.
        assertEquals(listOf("background A", "destroy A"), events.drop(4))
        assertNull(cm.topActivity)
    }

    @Test
    fun finishesByExactClassKeepingTheGivenOnes() {
        // Only created, not resumed, which is enough for the manager to track them.
        val (a1, a2) = List(2) { Robolectric.buildActivity(A::class.java).create().get() }
        val sub = Robolectric.buildActivity(SubA::class.java).create().get()
        val b = Robolectric.buildActivity(B::class.java).create().get()
        // Each call finishes exactly one A; which of the two is not checked.
        cm.finishActivity(A::class.java)
        assertEquals(1, listOf(a1, a2).count { it.isFinishing })
        cm.finishActivity(A::class.java)
        assertTrue(a1.isFinishing && a2.isFinishing)
        // A SubA is not finished by a call naming A.
        assertFalse(sub.isFinishing)
        // Finishes all activities except those of the given class.
        cm.finishAllActivities(SubA::class.java)
        assertTrue(b.isFinishing)
        assertFalse(sub.isFinishing)
        cm.finishAllActivities()
        assertTrue(sub.isFinishing)
    }

    @Test
    fun messagesReachFragmentsActivitiesAndListenersOnTheMainThread() {
        val host = Robolectric.buildActivity(MsgActivity::class.java).setup().get()
        val fragment = MsgFragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // Registering the same fragment twice still delivers each message to it once, as the
        // assertions below show.
        cm.register(fragment)
        cm.register(fragment)
        val heard = mutableListOf<String>()
        val always = object : ContextManager.IMessageListener {
            override fun onMessage(action: String, obj: Any?) { heard += "always $action ${ViewUtils.isMainThread}" }
        }
        val once = object : ContextManager.IMessageListener {
            override fun onMessage(action: String, obj: Any?) { heard += "once $action"; cm.removeMessageListener(this) }
        }
        // `always` is added twice but is heard once per message, so a duplicate add is ignored and
        // keeps its first position.
        listOf(always, once, always).forEach(cm::addMessageListener)

        cm.sendMsg("delete", 7)
        assertEquals(listOf("delete/7/true"), fragment.got)
        assertEquals(listOf("delete/7/true"), host.got)
        // The last added hears first, and may remove itself.
        assertEquals(listOf("once delete", "always delete true"), heard)

        // Sent from another thread, the message is not delivered right away: after join the host
        // still has one entry. Delivery happens only once the main looper runs, and then on the
        // main thread.
        thread { cm.sendMsg("sync", null) }.join()
        assertEquals(1, host.got.size)
        AppDriver.idle()
        assertEquals(listOf("delete/7/true", "sync/null/true"), fragment.got)
        assertEquals("sync/null/true", host.got.last())
        assertEquals(listOf("once delete", "always delete true", "always sync true"), heard)

        cm.unRegister(fragment)
        cm.removeMessageListener(always)
        cm.sendMsg("last", null)
        // After the unregister and the removal, "last" reaches only the activity: fragment 2, host
        // 3, heard still 3.
        assertEquals(2 to 3, fragment.got.size to host.got.size)
        assertEquals(3, heard.size)
    }
}
