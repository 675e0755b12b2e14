/*
 * Immutable pair of a resolved ARGB colour and its source resource; HandWritingToolView builds one
 * for each entry of PenResConfig.getPenColorResArray.
 */
package com.xh.handwritingtool.bean;

/**
 * 画笔颜色选项：颜色值和它的颜色资源（列表图标由这个资源画出）
 */
public class PenColorSelectBean {
    /**
     * 颜色值（ARGB）
     */
    private final int penColor;
    /**
     * 颜色资源ID
     */
    private final int penColorResId;

    public PenColorSelectBean(int penColor, int penColorResId) {
        this.penColor = penColor;
        this.penColorResId = penColorResId;
    }

    public int getPenColor() {
        return penColor;
    }

    public int getPenColorResId() {
        return penColorResId;
    }
}
