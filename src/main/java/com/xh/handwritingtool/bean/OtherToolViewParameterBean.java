/*
 * Holds one tool-bar entry: its type and icon are fixed at construction, while the selected and
 * clickable flags change as tools are picked or the bar is enabled and disabled.
 */
package com.xh.handwritingtool.bean;

/**
 * 工具栏上一个工具的参数
 */
public class OtherToolViewParameterBean {
    /**
     * 工具种类，见 HandWritingToolView 的 TOOL_TYPE_* 常量
     */
    private final int toolType;
    /**
     * 图标
     */
    private final int drawableRes;
    /**
     * 勾选后（未选中时）显示的图标，0 表示没有；HandWritingToolView 的工具都没有勾选图标
     */
    private final int checkedDrawableRes = 0;
    /**
     * Final with a fixed value, so isChecked always returns false, just as getCheckedDrawableRes
     * always returns 0.
     */
    private final boolean checked = false;
    private boolean select;
    /**
     * Starts true, so a new tool answers taps until setClickEnable(false) is called.
     */
    private boolean clickEnable = true;

    public OtherToolViewParameterBean(int toolType, int drawableRes) {
        this.toolType = toolType;
        this.drawableRes = drawableRes;
    }

    public int getToolType() {
        return toolType;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getCheckedDrawableRes() {
        return checkedDrawableRes;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isClickEnable() {
        return clickEnable;
    }

    public void setClickEnable(boolean clickEnable) {
        this.clickEnable = clickEnable;
    }
}
