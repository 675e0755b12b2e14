package com.xh.common.base

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.xh.xhcore.common.base.XhBaseFragment
import com.xh.xhcore.common.base.XhBasePresenter

/**
 * Base Fragment backed by ViewModel.
 */
abstract class BaseVmFragment<VM: BaseVM> : XhBaseFragment<Any, XhBasePresenter<Any>>() {

    lateinit var mViewModel: VM

    /**
     * Return true to share the Activity's ViewModel instance (via requireActivity()).
     * Default is false (each Fragment gets its own ViewModel).
     */
    open fun useSameViewModel(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The ViewModel is created before super.onCreate, so useSameViewModel must not rely on
        // state set later.
        mViewModel = createViewModel()
        super.onCreate(savedInstanceState)
    }

    private fun createViewModel(): VM
        = getVmClazz<Class<VM>>(this).let {
                if (useSameViewModel()) {
                    // The activity-scoped store is keyed by class, so every fragment sharing this
                    // VM type gets one instance.
                    ViewModelProviders.of(requireActivity()).get(it)
                } else {
                    ViewModelProviders.of(this).get(it)
                }
            }

    override fun initPresenter(): XhBasePresenter<Any> {
        return BaseDefaultPresenter()
    }

    override fun getBundleData() {}

    open fun onMsgEvent(action: String, obj: Any?) {}

    class BaseDefaultPresenter : XhBasePresenter<Any>()

}
