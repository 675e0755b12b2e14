/*
 * Recomputes the view's alpha every time its drawable state changes, after the superclass has
 * updated the drawable for the new state.
 */
package com.xh.handwritingtool.weiget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Dims itself while pressed or disabled; selected and other states come from the image's own
 * selector drawable.
 */
public class SelectorImageView extends ImageView {

    public SelectorImageView(Context context) {
        super(context);
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled is checked before pressed, so a disabled view that is touched stays at 0.3.
        if (!isEnabled()) {
            setAlpha(0.3f);
        } else if (isPressed()) {
            setAlpha(0.6f);
        } else {
            // Full opacity is set again on every other state, which undoes an earlier dim once the
            // press ends or the view is enabled again.
            setAlpha(1f);
        }
    }
}
