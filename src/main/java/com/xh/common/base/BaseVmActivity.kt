package com.xh.common.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.xh.xhcore.common.base.XhBaseActivity
import com.xh.xhcore.common.base.XhBasePresenter
import java.lang.reflect.ParameterizedType

/**
 * Base Activity backed by ViewModel, immersive status bar.
 */
abstract class BaseVmActivity<VM : BaseVM> : XhBaseActivity<Any, XhBasePresenter<Any>?>() {

    lateinit var mViewModel: VM

    protected lateinit var immersionBar: ImmersionBar

    private var mTitleView: View? = null

    /** Override to setup ImmersionBar (e.g. darkFont, titleView). */
    protected open fun setupImmersionBar(bar: ImmersionBar) {
        bar.transparentStatusBar()
            .transparentNavigationBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_BAR)
    }

    /** Return the title/top-bar view to avoid content being covered by status bar. */
    protected open fun getTitleView(): View? = mTitleView

    /** Set the title view for status-bar avoidance. */
    protected open fun setTitleView(view: View?) {
        mTitleView = view
        if (::immersionBar.isInitialized) {
            // The cast makes the null call resolve to the View overload, clearing the title bar.
            view?.let { immersionBar.titleBar(it) } ?: immersionBar.titleBar(null as View?)
            immersionBar.init()
        }
    }

    /**
     * Set title view and auto-adjust top padding to status bar height * ratio.
     * @param paddingRatio multiplier applied to the status bar height.
     */
    protected open fun setTitleViewWithRatio(view: View?, paddingRatio: Float = 1f) {
        view?.let {
            val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
            // Example: a 72 px status bar with ratio 0.5 gives 36 px; fractions are truncated.
            val paddingTop = (statusBarHeight * paddingRatio).toInt()
            it.setPadding(it.paddingLeft, paddingTop, it.paddingRight, it.paddingBottom)
        }
        if (::immersionBar.isInitialized) {
            immersionBar.init()
        }
    }

    /** Recalculate status bar layout after content changes. */
    fun applyImmersionBar() {
        if (::immersionBar.isInitialized) {
            immersionBar.init()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ViewModel is created before super.onCreate, so mViewModel is already set while the
        // parent's onCreate runs.
        mViewModel = createViewModel()
        super.onCreate(savedInstanceState)
        // ImmersionBar exists only from here on; setTitleView, setTitleViewWithRatio and
        // applyImmersionBar skip their init calls before this point.
        initImmersionBar()
    }

    private fun initImmersionBar() {
        immersionBar = ImmersionBar.with(this)
        setupImmersionBar(immersionBar)
        // A title view stored earlier through setTitleView is applied here.
        getTitleView()?.let { immersionBar.titleBar(it) }
        immersionBar.init()
    }

    /**
     * The VM class comes from this subclass's direct generic superclass type argument.
     */
    private fun createViewModel(): VM = getVmClazz<Class<VM>>(this).run {
        ViewModelProviders.of(this@BaseVmActivity).get(this)
    }

    override fun initPresenter(): BaseDefaultPresenter {
        return BaseDefaultPresenter()
    }

    open fun onMsgEvent(action: String, obj: Any?) {}

    class BaseDefaultPresenter : XhBasePresenter<Any>()

}

/** Returns the first type argument of the generic superclass of [obj]. */
@Suppress("UNCHECKED_CAST")
fun <VM : Any> getVmClazz(obj: Any): VM {
    // Only the direct superclass is read; a non-generic superclass throws ClassCastException.
    return (obj.javaClass.genericSuperclass
            as ParameterizedType).actualTypeArguments[0] as VM
}
