/*
 * Defines the pen colours and pen draw types offered by the tool bar, the first of each being the
 * starting choice, and builds the round colour icons.
 */
package com.xh.handwritingtool.uils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.xh.handtoolview.R;
import com.zhitongyunle.xh_handwriting.DrawType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 画笔的颜色和样式
 */
public class PenResConfig {

    private PenResConfig() {
    }

    /**
     * @return 可选的画笔颜色资源，第一个是默认颜色
     */
    public static int[] getPenColorResArray() {
        return new int[]{
                R.color.hand_writing_pen_color_black,
                R.color.hand_writing_pen_color_red,
                R.color.hand_writing_pen_color_blue,
                R.color.hand_writing_pen_color_green,
                R.color.hand_writing_pen_color_orange
        };
    }

    /**
     * @return 可选的画笔样式，顺序与 ChoicePenDrawTypeAdapter 的图标一致，第一个是默认样式
     */
    public static List<DrawType> getPenDrawTypeList() {
        // Returns a fresh list on each call; HandWritingToolView also uses membership in this list
        // to tell a pen style apart from the eraser or a shape.
        return new ArrayList<>(Arrays.asList(
                DrawType.PEN,
                DrawType.STRAIGHT_LINE,
                DrawType.DASHED,
                DrawType.DASHED_STRAIGHT_LINE,
                DrawType.MARKER
        ));
    }

    /**
     * 画笔颜色的图标：该颜色的实心圆
     *
     * @param penColorResId 颜色资源ID
     */
    public static Drawable penColorDrawable(Context context, int penColorResId) {
        // The circle is 24 dp on each side, converted to pixels, and filled with the resource's
        // colour; every call returns a new drawable, so callers never share one.
        int size = HandToolUtils.getDimension(context, R.dimen.dp_24);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(HandToolUtils.getColor(context, penColorResId));
        drawable.setSize(size, size);
        return drawable;
    }
}
