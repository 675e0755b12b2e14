/*
 * Static wrappers that resolve colour and dimension resources for the tool bar; sizes come back as
 * whole pixels, as getDimensionPixelSize gives them.
 */
package com.xh.handwritingtool.uils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * 手写工具栏的资源读取
 */
public class HandToolUtils {

    private HandToolUtils() {
    }

    /**
     * @return 颜色资源的颜色值
     */
    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * @return 尺寸资源的像素值
     */
    public static int getDimension(Context context, int dimenResId) {
        return context.getResources().getDimensionPixelSize(dimenResId);
    }
}
