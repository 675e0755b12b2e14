/*
 * Shows short, long or custom-length text toasts, custom-view toasts and styled DToast messages
 * from any thread. Every public entry point checks whether it runs on the main looper and
 * otherwise posts the real work through one main-thread Handler, so the shared mToast instance is
 * only ever read and replaced on the main thread. Text and view toasts share that single instance,
 * which is reused between calls and dropped by cancel so that the next show builds a fresh one.
 */
package com.xh.common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dovar.dtoast.DToast;
import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * Toast工具类，提供Toast多种方式展示
 */
public class ToastUtils {

    /**
     * Bound to the main looper so that posted runnables run on the UI thread, where the toasts are
     * created and shown.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The one toast shared by the text and view calls; reusing it lets a new call update the same
     * toast rather than create another.
     */
    private static Toast mToast;

    private ToastUtils() {
        // Throwing here blocks instantiation even through reflection, so only the static methods
        // can be used.
        throw new UnsupportedOperationException("Cannot be instantiated");
    }

    /**
     * 获取Context对象
     *
     * @return Context对象
     */
    private static Context getContext() {
        return XhBaseApplication.getXhBaseApplication();
    }

    /**
     * 短时间显示Toast
     *
     * @param message 消息内容
     */
    public static void showShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    /**
     * 短时间显示Toast
     *
     * @param resId 消息内容资源ID
     */
    public static void showShort(int resId) {
        // The resource string is resolved on the calling thread, before show makes its main-thread
        // check.
        show(getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * 长时间显示Toast
     *
     * @param message 消息内容
     */
    public static void showLong(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    /**
     * 长时间显示Toast
     *
     * @param resId 消息内容资源ID
     */
    public static void showLong(int resId) {
        show(getContext().getString(resId), Toast.LENGTH_LONG);
    }

    /**
     * 自定义时长显示Toast
     *
     * @param message  消息内容
     * @param duration 时长
     */
    public static void show(final String message, final int duration) {
        // Null or empty text returns before any posting, so nothing is shown and no runnable is
        // queued.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (isMainThread()) {
            showInternal(message, duration);
        } else {
            // Off the main thread the call returns at once, and the toast appears once the main
            // looper runs the posted runnable.
            mHandler.post(() -> showInternal(message, duration));
        }
    }

    /**
     * DToast显示
     *
     * @param message 消息内容
     */
    public static void showWithDToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (isMainThread()) {
            showWithDToastInternal(message);
        } else {
            mHandler.post(() -> showWithDToastInternal(message));
        }
    }

    /**
     * Builds a fresh TextView on every call with pixel padding (48 horizontal, 24 vertical), 14sp
     * white text and a rounded translucent background; this path never touches mToast, so cancel
     * has no effect on it.
     */
    private static void showWithDToastInternal(String message) {
        TextView textView = new TextView(getContext());
        textView.setText(message);
        textView.setPadding(48, 24, 48, 24);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xcc000000);
        drawable.setCornerRadius(24);
        textView.setBackground(drawable);
        DToast.make(getContext())
                .setView(textView)
                .setGravity(Gravity.CENTER)
                .show();
    }

    /**
     * 自定义View显示Toast
     *
     * @param view     自定义View
     * @param duration 显示时长
     */
    public static void showView(final View view, final int duration) {
        // The view is installed on the shared toast on the main thread, replacing any earlier text
        // or view.
        if (isMainThread()) {
            showViewInternal(view, duration);
        } else {
            mHandler.post(() -> showViewInternal(view, duration));
        }
    }

    /**
     * 取消Toast显示
     */
    public static void cancel() {
        if (isMainThread()) {
            cancelInternal();
        } else {
            mHandler.post(ToastUtils::cancelInternal);
        }
    }

    /**
     * 显示Toast
     *
     * @param message  消息内容
     * @param duration 显示时长
     */
    private static void showInternal(String message, int duration) {
        // 自定义View的Toast不能设置文字，需重新创建
        if (mToast == null || mToast.getView() != null) {
            // A toast that has a view attached is rebuilt instead of reused; only a toast whose
            // getView returns null gets its text and duration updated in place.
            mToast = Toast.makeText(getContext(), message, duration);
            // 设置Toast显示在屏幕中央
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(message);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    /**
     * 显示View形式Toast
     *
     * @param view     自定义View
     * @param duration 时长
     */
    private static void showViewInternal(View view, int duration) {
        // An existing toast, whether text or view, is reused and its view is swapped, so a text
        // toast is turned into a view toast here.
        if (mToast == null) {
            mToast = new Toast(getContext());
        }
        mToast.setView(view);
        mToast.setDuration(duration);
        // 设置Toast显示在屏幕中央
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * 消除Toast显示
     */
    private static void cancelInternal() {
        if (mToast != null) {
            mToast.cancel();
            // Clearing the field makes the next show call build a new toast rather than reuse the
            // cancelled one.
            mToast = null;
        }
    }

    /**
     * 判断当前线程是否为主线程
     *
     * @return 是否为主线程
     */
    private static boolean isMainThread() {
        // Compares the calling thread's looper with the main one; a thread with no looper gets
        // null here and counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
