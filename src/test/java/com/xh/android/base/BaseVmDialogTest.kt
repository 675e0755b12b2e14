package com.xh.android.base

import android.view.Gravity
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

/** Job 19: BaseVmActivity, BaseVmFragment and BaseVmDialog view models, the dialog's window, ViewUtils. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BaseVmDialogTest {
    class Host : BaseVmActivity<BaseVM>() {
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
    }

    class Frag : BaseVmFragment<BaseVM>() {
        var shared = false
        override fun useSameViewModel() = shared
        override fun getLayoutResId() = android.R.layout.simple_list_item_1
        override fun initView() {}
    }

    class Dialog : BaseVmDialog<BaseVM>() {
        var shared = false
        var configure: (Configuration) -> Unit = {}
        override val layout get() = android.R.layout.simple_list_item_1
        override fun initView(contentView: View) {}
        override fun useSameViewModel() = shared
        override fun initConfiguration(configuration: Configuration) = configure(configuration)
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    private fun show(dialog: Dialog) = dialog.also { it.show(host.supportFragmentManager); AppDriver.idle() }

    @Test
    fun viewModelPerScreenOrSharedWithTheActivity() {
        assertSame(ViewModelProviders.of(host).get(BaseVM::class.java), host.mViewModel)
        val own = Frag()
        val shared = Frag().apply { this.shared = true }
        host.supportFragmentManager.beginTransaction().add(own, "own").add(shared, "shared").commitNow()
        assertSame(host.mViewModel, shared.mViewModel)
        assertNotSame(host.mViewModel, own.mViewModel)
        assertSame(host.mViewModel, show(Dialog().apply { this.shared = true }).mViewModel)
        assertNotSame(host.mViewModel, show(Dialog()).mViewModel)
    }

    @Test
    fun dialogWindowFollowsItsConfiguration() {
        val plain = show(Dialog()).dialog!!.window!!.attributes
        assertEquals(listOf(Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT), listOf(plain.gravity, plain.width, plain.height))
        assertNotEquals(R.style.XY_AnimBottomInOut, plain.windowAnimations)
        assertTrue(plain.flags and FLAG_DIM_BEHIND != 0)

        val set = show(Dialog().apply {
            configure = { it.withGravity(Gravity.BOTTOM).setDialogWidth(600).setDialogHeight(300).animFromBottom().isClearBehind = true }
        }).dialog!!.window!!.attributes
        assertEquals(listOf(Gravity.BOTTOM, 600, 300), listOf(set.gravity, set.width, set.height))
        assertEquals(R.style.XY_AnimBottomInOut, set.windowAnimations)
        assertEquals(0, set.flags and FLAG_DIM_BEHIND)
    }

    @Test
    fun viewUtilsRunsWorkOnTheMainThread() {
        val ran = mutableListOf<String>()
        // On the main thread runOnMain runs at once, runOnMainDelay always waits.
        ViewUtils.runOnMain { ran += "now" }
        ViewUtils.runOnMainDelay({ ran += "later" }, 100)
        val dropped = Runnable { ran += "dropped" }
        ViewUtils.runOnMainDelay(dropped, 50)
        ViewUtils.removeRunnable(dropped)
        thread { ViewUtils.runOnMain { ran += "posted on main: ${ViewUtils.isMainThread}" } }.join()
        assertEquals(listOf("now"), ran)
        AppDriver.idle()
        assertEquals(listOf("now", "posted on main: true"), ran)
        AppDriver.idleFor(100)
        assertEquals(listOf("now", "posted on main: true", "later"), ran)
    }
}
