// Stand-in for DToast (not served by any registry): a custom-view toast built on android.widget.Toast.
package com.dovar.dtoast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/** Builder for a short toast showing a caller-supplied view. */
public final class DToast {

    private final Toast toast;

    private DToast(Context context) {
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public static DToast make(Context context) {
        return new DToast(context);
    }

    public DToast setView(View view) {
        toast.setView(view);
        return this;
    }

    public DToast setGravity(int gravity) {
        toast.setGravity(gravity, 0, 0);
        return this;
    }

    public void show() {
        toast.show();
    }
}
