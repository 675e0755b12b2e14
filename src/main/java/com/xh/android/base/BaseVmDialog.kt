/*
 * Base dialog fragment that binds a typed ViewModel, inflates a subclass layout and applies window
 * settings from a mutable Configuration. Subclasses adjust the configuration in initConfiguration,
 * which runs in onCreate before the theme is set. onCreateView then creates the ViewModel,
 * inflates the layout and calls initView. onStart finally pushes size, offset, animation, dimming,
 * gravity and cancel rules onto the dialog window.
 */
package com.xh.android.base

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.xh.common.R
import com.xh.common.base.BaseVM
import com.xh.common.base.getVmClazz

import java.lang.reflect.ParameterizedType

abstract class BaseVmDialog<VM : BaseVM> : DialogFragment() {
    /**
     * 获取布局文件
     *
     * @return 布局文件
     */
    @get:LayoutRes
    abstract val layout: Int

    /**
     * 弹窗的根视图
     */
    var contentView: View? = null

    /**
     * viewModel，子类请直接使用
     */
    lateinit var mViewModel: VM

    /**
     * 初始化视图
     */
    abstract fun initView(contentView: View)

    /**
     * 是否与宿主Activity共用ViewModel
     */
    open fun useSameViewModel(): Boolean {
        return false
    }

    /**
     * 设置基本配置
     */
    protected open fun initConfiguration(configuration: Configuration) {}

    /**
     * 弹窗配置
     */
    protected val configuration = Configuration()

    /**
     * Plain holder of window settings; the builder-style methods return the same instance so calls
     * can be chained inside initConfiguration. Changes made after onStart has run only take effect
     * on the next onStart.
     */
    class Configuration {
        /**
         * 获取 显示构建Dialog的位置，默认居中
         */
        var gravity = Gravity.CENTER

        /**
         * 设置进入的动画，-1 表示不设置，可用 [R.style.XY_AnimBottomInOut]
         */
        var dialogAnimation = -1

        /**
         * 设置 dialog Theme, 可以参考 [R.style.XY_Dialog_default_Style]
         */
        var dialogTheme = R.style.XY_Dialog_default_Style

        /**
         * dialog 的 宽度
         */
        var width = ViewGroup.LayoutParams.WRAP_CONTENT

        /**
         * dialog 的 高度
         */
        var height = ViewGroup.LayoutParams.WRAP_CONTENT

        /**
         * 获取是否允许点击外部关闭
         */
        var canceledOnTouchOutside = true

        /**
         * 获取是否允许返回按钮关闭
         */
        var cancelable = true

        /**
         * 是否取消背景变暗
         */
        var isClearBehind = false
        fun withGravity(gravity: Int): Configuration {
            this.gravity = gravity
            return this
        }

        fun setDialogWidth(w: Int): Configuration {
            width = w
            return this
        }

        fun setDialogHeight(h: Int): Configuration {
            height = h
            return this
        }

        fun animFromBottom(): Configuration {
            dialogAnimation = R.style.XY_AnimBottomInOut
            return this
        }

        // Vertical offset in pixels, written to the window's y attribute; -1 leaves the window's
        // own offset untouched.
        var marginTop = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclass overrides must run before setStyle, otherwise a dialogTheme chosen there would
        // be ignored.
        initConfiguration(configuration)
        setStyle(STYLE_NORMAL, configuration.dialogTheme)
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The ViewModel is created only when the subclass's direct superclass is parameterized;
        // otherwise mViewModel stays uninitialized and reading it throws
        // UninitializedPropertyAccessException.
        if (javaClass.genericSuperclass is ParameterizedType) {
            mViewModel = createViewModel()
        }
        contentView = inflater.inflate(layout, container, false)
        initView(contentView!!)
        return contentView
    }

    private fun createViewModel(): VM {
        val vmClazz: Class<VM> = getVmClazz(this)
        // Activity scope returns the host's existing instance of the class, letting the dialog and
        // the Activity share state; fragment scope gives the dialog its own instance, cleared
        // along with it.
        return if (useSameViewModel()) {
            ViewModelProviders.of(requireActivity()).get(vmClazz)
        } else {
            ViewModelProviders.of(this).get(vmClazz)
        }
    }

    /**
     * 展示dialog
     * @param fm
     */
    fun show(fm: FragmentManager) {
        show(fm, "javaClass")
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when showsDialog is false, so window setup is skipped entirely in that
        // case.
        if (dialog != null) {
            val window = dialog!!.window
            if (window != null) {
                //设置背景透明
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val attributes = window.attributes
                attributes.width = configuration.width
                attributes.height = configuration.height
                if (configuration.marginTop != -1) {
                    attributes.y = configuration.marginTop
                }
                // Reassigning through the setter is what makes the window apply the changed width,
                // height and y.
                window.attributes = attributes
                if (configuration.dialogAnimation != -1) {
                    window.setWindowAnimations(configuration.dialogAnimation)
                }
                if (configuration.isClearBehind) {
                    //取消背景变暗
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
                window.setGravity(configuration.gravity)
            }
            // setCanceledOnTouchOutside(true) makes the dialog cancelable again, so cancelable follows it.
            dialog!!.setCanceledOnTouchOutside(configuration.canceledOnTouchOutside)
            isCancelable = configuration.cancelable
        }
    }
}
