/*
 * Frees a popup's content view from its previous parent before each of the four overridden show
 * methods hands over to PopupWindow's own show. Constructors pass straight to PopupWindow, and
 * setFocusable only adds a debug log.
 */
package com.xh.handwritingtool.weiget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {
    private static final String TAG = BasePopupWindow.class.getSimpleName();

    public BasePopupWindow(Context context) {
        super(context);
    }

    public BasePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BasePopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BasePopupWindow() {
    }

    public BasePopupWindow(View contentView) {
        super(contentView);
    }

    public BasePopupWindow(int width, int height) {
        super(width, height);
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public BasePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Must run before super so the content view is detached before the platform wraps and
        // attaches it again.
        clearChildView();
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        clearChildView();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        clearChildView();
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        clearChildView();
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Does nothing when there is no content view or it has no parent yet, as on the first show, or
     * while the popup is showing, when the show itself does nothing.
     */
    private void clearChildView() {
        View contentView  = getContentView();
        if (contentView != null && !isShowing()) {

            // The parent, if any, is whatever container the view was last added to, such as the
            // popup's wrapper from an earlier show; the cast assumes it is a ViewGroup.
            ViewGroup viewGroup = (ViewGroup) contentView.getParent();
            //获取子view的数量
            if (viewGroup != null) {
                int childCount = viewGroup.getChildCount();
                // The count is only logged and does not change what is removed.
                Log.d(TAG, "initPopupWindow: childCount=" + childCount);
                // Removes the content view and any siblings, leaving it without a parent so it can
                // be added again; Android's addView throws IllegalStateException for a child that
                // still has one.
                viewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        Log.d(TAG, "setFocusable: focusable=" + focusable);
    }
}
