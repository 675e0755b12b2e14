// Stand-in for the maker's xhcore library (not available here): the base Application that apps extend.
package com.xh.xhcore.common.base;

import android.app.Application;

import com.xh.xhcore.common.config.BaseXHAppConfig;

public abstract class XhBaseApplication extends Application {

    private static XhBaseApplication xhBaseApplication;

    /** The running application, or null before its onCreate. */
    public static XhBaseApplication getXhBaseApplication() {
        return xhBaseApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        xhBaseApplication = this;
        initRootUrlMap();
    }

    public abstract BaseXHAppConfig getAppConfig();

    public abstract void initRootUrlMap();

    public abstract String getC();

    public abstract String getM();

    public abstract String getS();
}
