package com.xh.common.utils

import android.view.View
import java.util.WeakHashMap

/**
 * 点击防抖工具类
 * 支持 Java 和 Kotlin 调用
 *
 * 使用方式（Java）：
 * 1. ClickUtils.onClick(view, v -> { ... });
 * 2. ClickUtils.onClick(view, listener);
 * 3. ClickUtils.onClickAll(listener, view1, view2, view3);
 * 4. ClickUtils.canClick(view);
 *
 * 使用方式（Kotlin）：
 * 1. view.onClick { ... }
 * 2. view.onClick(delay = 1000) { ... }
 * 3. ClickUtils.onClick(view) { ... }
 * 4. ClickUtils.canClick(view)
 */
object ClickUtils {

    /**
     * Debounce window in milliseconds, used when no delay is passed.
     */
    const val DEFAULT_DEBOUNCE_DELAY = 500L

    /**
     * 记录每个 View 的上次点击时间
     * 使用 WeakHashMap 避免内存泄漏
     */
    private val lastClickTimeMap = WeakHashMap<View, Long>()

    /**
     * 判断 View 是否可以点击（防抖）
     */
    @JvmStatic
    fun canClick(view: View, delay: Long = DEFAULT_DEBOUNCE_DELAY): Boolean {
        val currentTime = System.currentTimeMillis()
        // A view with no record reads as 0, so its first click passes for any non-negative delay.
        val lastClickTime = lastClickTimeMap[view] ?: 0L

        // The comparison is >=, so with delay 500 and the last accepted click at 1000, a click at
        // 1500 passes and one at 1499 is rejected. Only accepted clicks update the time, so
        // rejected taps do not extend the window.
        return if (currentTime - lastClickTime >= delay) {
            lastClickTimeMap[view] = currentTime
            true
        } else {
            false
        }
    }

    /**
     * 判断 View 是否可以点击（防抖）- Java 兼容方法
     */
    @JvmStatic
    fun canClick(view: View, delay: Int): Boolean {
        // Lets Java callers pass an int delay; it is widened to Long.
        return canClick(view, delay.toLong())
    }

    /**
     * 清除 View 的防抖记录
     */
    @JvmStatic
    fun clearDebounceRecord(view: View) {
        // The view's next click will pass regardless of delay.
        lastClickTimeMap.remove(view)
    }

    /**
     * 清除所有 View 的防抖记录
     */
    @JvmStatic
    fun clearAllDebounceRecords() {
        lastClickTimeMap.clear()
    }

    // ==================== Kotlin DSL 扩展函数 ====================
    // 使用 @JvmStatic 注解让 Java 也能调用

    /**
     * View 点击扩展函数（Kotlin）
     */
    @JvmStatic
    fun View.onClick(listener: (View) -> Unit) {
        // This replaces any click listener already set on the view. The timestamp is keyed by
        // view, so clicks and long clicks share one record.
        setOnClickListener(DebouncedClickListener(DEFAULT_DEBOUNCE_DELAY, listener))
    }

    /**
     * View 点击扩展函数（Kotlin）- 带自定义防抖时间
     */
    @JvmStatic
    fun View.onClick(delay: Long, listener: (View) -> Unit) {
        setOnClickListener(DebouncedClickListener(delay, listener))
    }

    /**
     * View 长按扩展函数（Kotlin）
     */
    @JvmStatic
    fun View.onLongClick(listener: (View) -> Boolean) {
        setOnLongClickListener(DebouncedLongClickListener(DEFAULT_DEBOUNCE_DELAY, listener))
    }

    /**
     * View 长按扩展函数（Kotlin）- 带自定义防抖时间
     */
    @JvmStatic
    fun View.onLongClick(delay: Long, listener: (View) -> Boolean) {
        setOnLongClickListener(DebouncedLongClickListener(delay, listener))
    }

    /**
     * 为多个 View 设置点击监听（Kotlin）
     */
    @JvmStatic
    fun onClickAll(vararg views: View, listener: (View) -> Unit) {
        // Each view gets its own listener, and the timestamp is keyed per view, so the views
        // debounce independently.
        views.forEach { view ->
            view.setOnClickListener(DebouncedClickListener(DEFAULT_DEBOUNCE_DELAY, listener))
        }
    }

    /**
     * 为多个 View 设置点击监听（Kotlin）- 带自定义防抖时间
     */
    @JvmStatic
    fun onClickAll(delay: Long, vararg views: View, listener: (View) -> Unit) {
        views.forEach { view ->
            view.setOnClickListener(DebouncedClickListener(delay, listener))
        }
    }

    // ==================== Java 兼容方法 ====================

    /**
     * 为 View 设置点击监听（Java 兼容）
     *
     * Java 使用方式：
     * ClickUtils.onClick(view, v -> { ... });
     */
    @JvmStatic
    fun onClick(view: View, listener: View.OnClickListener?) {
        onClick(view, DEFAULT_DEBOUNCE_DELAY, listener)
    }

    /**
     * 为 View 设置点击监听（Java 兼容）- 带自定义防抖时间
     */
    @JvmStatic
    fun onClick(view: View, delay: Long, listener: View.OnClickListener?) {
        // A listener is installed even when listener is null. Clicks are then consumed and still
        // record a timestamp.
        view.setOnClickListener { v ->
            if (canClick(v, delay)) {
                listener?.onClick(v)
            }
        }
    }

    /**
     * 为多个 View 设置点击监听（Java 兼容）
     *
     * Java 使用方式：
     * ClickUtils.onClickAll(v -> { ... }, view1, view2, view3);
     */
    @JvmStatic
    fun onClickAll(listener: View.OnClickListener?, vararg views: View) {
        views.forEach { view ->
            onClick(view, listener)
        }
    }

    /**
     * 为多个 View 设置点击监听（Java 兼容）- 带自定义防抖时间
     */
    @JvmStatic
    fun onClickAll(delay: Long, listener: View.OnClickListener?, vararg views: View) {
        views.forEach { view ->
            onClick(view, delay, listener)
        }
    }

    /**
     * 防抖判断（Java 兼容）
     */
    @JvmStatic
    fun canClick(view: View): Boolean {
        return canClick(view, DEFAULT_DEBOUNCE_DELAY)
    }
}
