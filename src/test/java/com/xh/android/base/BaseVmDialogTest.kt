/*
 * Robolectric tests for the view-model base classes, the dialog base and ViewUtils. Each test gets
 * a resumed Host activity. The nested Frag and Dialog subclasses switch useSameViewModel through
 * their shared flag, and Dialog also passes a Configuration lambda into initConfiguration. The
 * show helper attaches a dialog through the host's fragment manager and then drains the main
 * looper, so the window, theme and view model exist before any assertion reads them. The tests
 * check which view model each screen receives, how Configuration fields reach the dialog window,
 * when back and outside taps close the dialog, and how ViewUtils schedules work on the main
 * thread.
 */
package com.xh.android.base

import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import androidx.lifecycle.ViewModelProviders
import com.xh.aistudy.start.AppDriver
import com.xh.common.R
import com.xh.common.base.BaseVM
import com.xh.common.base.BaseVmActivity
import com.xh.common.base.BaseVmFragment
import com.xh.common.base.ViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** BaseVmActivity, BaseVmFragment and BaseVmDialog view models, the dialog's window, ViewUtils. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BaseVmDialogTest {
    /**
     * It inflates a built-in one-line layout so the base activity has something to show without
     * app resources. Its mViewModel is the reference the fragments and dialogs are compared
     * against.
     */
    class Host : BaseVmActivity<BaseVM>() {
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
    }

    /**
     * The shared flag is read through useSameViewModel when the fragment creates its view model,
     * so it must be set before the fragment is added.
     */
    class Frag : BaseVmFragment<BaseVM>() {
        var shared = false
        override fun useSameViewModel() = shared
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
    }

    /**
     * The configure lambda runs inside initConfiguration, so a test sets it before show. The
     * default lambda leaves every Configuration field at its default value.
     */
    class Dialog : BaseVmDialog<BaseVM>() {
        var shared = false
        var configure: (Configuration) -> Unit = {}
        override val layout get() = android.R.layout.simple_list_item_1
        override fun initView(contentView: View) {}
        override fun useSameViewModel() = shared
        override fun initConfiguration(configuration: Configuration) = configure(configuration)
    }

    /**
     * setup drives the activity through create, start and resume, so its fragment manager can
     * commit transactions and show dialogs right away.
     */
    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    /**
     * It returns the same dialog so a caller can read .dialog or mViewModel in one expression. The
     * idle call is needed because show commits the fragment asynchronously.
     */
    private fun show(dialog: Dialog) = dialog.also { it.show(host.supportFragmentManager); AppDriver.idle() }

    @Test
    fun viewModelPerScreenOrSharedWithTheActivity() {
        // The activity's view model is the one its ViewModelStore holds for BaseVM, so asking
        // ViewModelProviders again gives the identical instance.
        assertSame(ViewModelProviders.of(host).get(BaseVM::class.java), host.mViewModel)
        val own = Frag()
        val shared = Frag().apply { this.shared = true }
        // commitNow attaches both fragments synchronously, so their view models exist on the very
        // next line.
        host.supportFragmentManager.beginTransaction().add(own, "own").add(shared, "shared").commitNow()
        assertSame(host.mViewModel, shared.mViewModel)
        assertNotSame(host.mViewModel, own.mViewModel)
        // Dialogs follow the same rule: with shared set they get the activity's instance, and by
        // default they get a fresh one.
        assertSame(host.mViewModel, show(Dialog().apply { this.shared = true }).mViewModel)
        assertNotSame(host.mViewModel, show(Dialog()).mViewModel)
    }

    @Test
    fun dialogWindowFollowsItsConfiguration() {
        val plainDialog = show(Dialog()).dialog!!
        val plain = plainDialog.window!!.attributes
        // With no configuration the window is centred, wraps its content in both directions and
        // has a vertical offset of 0.
        assertEquals(listOf(Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT, 0), listOf(plain.gravity, plain.width, plain.height, plain.y))
        // The theme is read from the dialog's ContextThemeWrapper, since the dialog's context is
        // wrapped with the configured theme.
        assertEquals(R.style.XY_Dialog_default_Style, (plainDialog.context as ContextThemeWrapper).themeResId)
        assertNotEquals(R.style.XY_AnimBottomInOut, plain.windowAnimations)
        assertTrue(plain.flags and FLAG_DIM_BEHIND != 0)

        // The chained setters return the Configuration, so one expression sets gravity, size,
        // animation and isClearBehind. marginTop surfaces as the window's y offset, 40 here.
        val setDialog = show(Dialog().apply {
            configure = {
                it.withGravity(Gravity.BOTTOM).setDialogWidth(600).setDialogHeight(300).animFromBottom().isClearBehind = true
                it.marginTop = 40
                it.dialogTheme = android.R.style.Theme_DeviceDefault_Dialog
            }
        }).dialog!!
        val set = setDialog.window!!.attributes
        assertEquals(listOf(Gravity.BOTTOM, 600, 300, 40), listOf(set.gravity, set.width, set.height, set.y))
        assertEquals(android.R.style.Theme_DeviceDefault_Dialog, (setDialog.context as ContextThemeWrapper).themeResId)
        assertEquals(R.style.XY_AnimBottomInOut, set.windowAnimations)
        // Setting isClearBehind removes FLAG_DIM_BEHIND, which is set by default.
        assertEquals(0, set.flags and FLAG_DIM_BEHIND)
    }

    @Test
    fun backKeyAndOutsideTapCloseOnlyWhenAllowed() {
        // ACTION_OUTSIDE at (-10, -10) is the event a window receives for a touch beyond its
        // bounds. Dialog.onTouchEvent cancels on it only when canceled-on-touch-outside is on.
        val outside = { d: android.app.Dialog -> d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10f, -10f, 0)) }
        val fixed = show(Dialog().apply { configure = { it.cancelable = false; it.canceledOnTouchOutside = false } }).dialog!!
        fixed.onBackPressed()
        outside(fixed)
        // Lets any pending dismiss run before isShowing is checked.
        AppDriver.idle()
        assertTrue(fixed.isShowing)
        // Not cancelable alone: the default close-on-outside must not make the dialog cancelable again.
        val noBack = show(Dialog().apply { configure = { it.cancelable = false } }).dialog!!
        noBack.onBackPressed()
        assertTrue(noBack.isShowing)

        // byTap keeps the defaults, so an outside tap is enough to close it.
        val byTap = show(Dialog()).dialog!!
        outside(byTap)
        // Only the outside tap is turned off here, so the tap leaves the dialog open while back
        // still closes it.
        val byBack = show(Dialog().apply { configure = { it.canceledOnTouchOutside = false } }).dialog!!
        outside(byBack)
        assertTrue(byBack.isShowing)
        byBack.onBackPressed()
        AppDriver.idle()
        // One idle is enough to run both pending dismissals.
        assertEquals(false to false, byTap.isShowing to byBack.isShowing)
    }

    @Test
    fun viewUtilsRunsWorkOnTheMainThread() {
        val ran = mutableListOf<String>()
        // On the main thread runOnMain runs at once, runOnMainDelay always waits.
        ViewUtils.runOnMain { ran += "now" }
        ViewUtils.runOnMainDelay({ ran += "later" }, 100)
        val dropped = Runnable { ran += "dropped" }
        ViewUtils.runOnMainDelay(dropped, 50)
        // removeRunnable needs the same Runnable instance that was posted. The task is removed
        // before its 50 ms are up, so "dropped" never appears.
        ViewUtils.removeRunnable(dropped)
        // From a worker thread runOnMain posts the block instead of running it. join makes sure
        // the post has been made before the first assertion, which still sees only "now".
        thread { ViewUtils.runOnMain { ran += "posted on main: ${ViewUtils.isMainThread}" } }.join()
        assertEquals(listOf("now"), ran)
        // The idle call runs the posted block, which reports isMainThread as true. The 100 ms task
        // is still waiting at this point.
        AppDriver.idle()
        assertEquals(listOf("now", "posted on main: true"), ran)
        // Advancing the clock by exactly the delay is enough to run the "later" task.
        AppDriver.idleFor(100)
        assertEquals(listOf("now", "posted on main: true", "later"), ran)
    }
}
