/*
 * Tracks the app's activities through Android lifecycle callbacks and turns them into app-level
 * create, foreground, background and destroy events for registered listeners. After init registers
 * the singleton, onActivityCreated and onActivityDestroyed keep activityMap, topActivity and
 * recreatingLastActivity in step, while onActivityResumed and onActivityStopped move
 * resumedActivity. The same activity map lets callers finish activities by class. sendMsg passes
 * one action and payload to registered fragments, tracked BaseVmActivity instances and message
 * listeners, always on the main thread.
 */
package com.company.orderfood.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.collection.ArrayMap
import com.xh.common.base.BaseVmActivity
import com.xh.common.base.BaseVmFragment
import com.xh.common.base.ViewUtils

class ContextManager private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {

        /**
         * One key per instance rather than per class, so two open copies of the same activity get
         * separate entries, e.g. class name followed by the hex hashCode such as "1a2b3c".
         */
        private fun getObjectTag(obj: Any): String {
            return obj.javaClass.name + Integer.toHexString(obj.hashCode())
        }

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still build a single
         * instance.
         */
        private val activityManager: ContextManager by lazy { ContextManager() }

        val instance: ContextManager
            get() = activityManager
    }

    lateinit var application: Application
        private set

    /**
     * Must run before application is read, or the lateinit property throws; activities created
     * before this call are never tracked, and calling it twice registers the callbacks twice.
     */
    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * 当前处于 resumed 状态的 Activity
     */
    var resumedActivity: Activity? = null
        private set

    val isForeground: Boolean
        get() = resumedActivity != null

    var topActivity: Activity? = null
        private set

    private val activityMap = ArrayMap<String, Activity>()

    /** The last activity was destroyed to be recreated (a configuration change): the app goes on. */
    private var recreatingLastActivity = false

    /**
     * 已注册的 Fragment，用于分发消息
     */
    var fragmentList: ArrayList<BaseVmFragment<*>> = ArrayList()

    private val lifecycleCallbacks = ArrayList<ApplicationLifecycleCallback>()

    fun registerApplicationLifecycleCallback(callback: ApplicationLifecycleCallback) {
        lifecycleCallbacks.add(callback)
    }

    fun unregisterApplicationLifecycleCallback(callback: ApplicationLifecycleCallback) {
        lifecycleCallbacks.remove(callback)
    }

    fun finishActivity(clazz: Class<out Activity>?) {
        if (clazz == null) return
        // Iterates a copy of the keys because entries are removed inside the loop.
        activityMap.keys.toTypedArray().forEach {
            activityMap[it]?.let { act ->
                if (!act.isFinishing && act.javaClass == clazz) {
                    act.finish()
                    activityMap.remove(it)
                    return
                }
            }
        }
    }

    fun register(baseFragment: BaseVmFragment<*>) {
        // Skips duplicates so one fragment never gets the same message twice.
        if (!fragmentList.contains(baseFragment))
            fragmentList.add(baseFragment)
    }

    fun unRegister(baseFragment: BaseVmFragment<*>) {
        fragmentList.remove(baseFragment)
    }

    fun finishAllActivities() {
        // The null becomes a one-element vararg array; no activity class equals null, so every
        // activity not already finishing is finished.
        finishAllActivities(null)
    }

    fun finishAllActivities(vararg classArray: Class<out Activity>?) {
        activityMap.keys.toTypedArray().forEach {
            activityMap[it]?.let { act ->
                if (!act.isFinishing && classArray.none { c -> c == act.javaClass }) {
                    act.finish()
                    activityMap.remove(it)
                }
            }
        }
    }

    fun sendMsg(action: String, obj: Any?) {
        // Off the main thread the same call is re-run through ViewUtils.runOnMain, so listeners
        // are only invoked on the main thread.
        if (ViewUtils.isMainThread) {
            for (i in 0 until fragmentList.size) {
                fragmentList[i].onMsgEvent(action, obj)
            }
            activityMap.values.forEach {
                if (it is BaseVmActivity<*>)
                    it.onMsgEvent(action, obj)
            }
            // Copies the listeners so one can remove itself during dispatch; the copy is walked
            // from last added to first, and with no list yet the method stops here, after
            // fragments and activities.
            val list = ArrayList(messageListenerList ?: return)
            for (i in list.indices.reversed()) {
                list[i].onMessage(action, obj)
            }
        } else {
            ViewUtils.runOnMain {
                sendMsg(action, obj)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.i("%s - onCreate", activity.javaClass.simpleName)
        // Checked before this activity is added, so only the first activity into an empty set
        // triggers onApplicationCreate, unless it recreates the last one.
        if (activityMap.size == 0 && !recreatingLastActivity) {//create 第一个界面
            lifecycleCallbacks.forEach {
                it.onApplicationCreate(activity)
            }
            Log.i("%s - onApplicationCreate", activity.javaClass.simpleName)
        }
        recreatingLastActivity = false
        activityMap[getObjectTag(activity)] = activity
        topActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        Log.i("%s - onStart", activity.javaClass.simpleName)
    }

    override fun onActivityResumed(activity: Activity) {
        Log.i("%s - onResume", activity.javaClass.simpleName)
        // Fires foreground only when the resuming activity is the top one and nothing is resumed,
        // e.g. after a background stop; going from A to B keeps resumedActivity set, so no event
        // fires.
        if (topActivity == activity && resumedActivity == null) {
            lifecycleCallbacks.forEach {
                it.onApplicationForeground(activity)
            }
            Log.i("%s - onApplicationForeground", activity.javaClass.simpleName)
        }
        topActivity = activity
        resumedActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        Log.i("%s - onPause", activity.javaClass.simpleName)
    }

    override fun onActivityStopped(activity: Activity) {
        Log.i("%s - onStop", activity.javaClass.simpleName)
        // Only the stopping activity clears its own resumed slot; when B already resumed over A,
        // A's stop leaves B in place and no background event fires.
        if (resumedActivity == activity) {//主动释放改变
            resumedActivity = null
        }
        if (resumedActivity == null) {
            lifecycleCallbacks.forEach {
                it.onApplicationBackground(activity)
            }
            Log.i("%s - onApplicationBackground", activity.javaClass.simpleName)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.i("%s - onSaveInstanceState", activity.javaClass.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.i("%s - onDestroy", activity.javaClass.simpleName)
        activityMap.remove(getObjectTag(activity))
        if (topActivity == activity) {
            topActivity = null
        }
        // Runs after removal, so it fires once the last tracked activity is destroyed, but not
        // when a configuration change recreates it.
        recreatingLastActivity = activityMap.size == 0 && activity.isChangingConfigurations
        if (activityMap.size == 0 && !recreatingLastActivity) {
            lifecycleCallbacks.forEach {
                it.onApplicationDestroy(activity)
            }
            Log.i("%s - onApplicationDestroy", activity.javaClass.simpleName)
        }
    }

    interface ApplicationLifecycleCallback {
        fun onApplicationCreate(activity: Activity)
        fun onApplicationForeground(activity: Activity)
        fun onApplicationBackground(activity: Activity)
        fun onApplicationDestroy(activity: Activity)
    }

    private var messageListenerList: MutableList<IMessageListener>? = null

    /**
     * Null listeners are ignored and duplicates are skipped; the list is created lazily on the
     * first add.
     */
    fun addMessageListener(messageListener: IMessageListener?) {
        if (messageListenerList == null) {
            messageListenerList = ArrayList()
        }
        if (messageListener != null && !messageListenerList!!.contains(messageListener)) {
            messageListenerList!!.add(messageListener)
        }
    }

    fun removeMessageListener(messageListener: IMessageListener?) {
        if (messageListenerList != null && messageListener != null) {
            messageListenerList!!.remove(messageListener)
        }
    }

    interface IMessageListener {
        fun onMessage(action: String, obj: Any?)
    }
}
