/*
 * Application base whose onCreate runs the parent startup first, then passes this application to
 * ContextManager.instance.init.
 */
package com.xh.common.base

import com.company.orderfood.manager.ContextManager
import com.xh.xhcore.common.base.XhBaseApplication

abstract class BaseApplication:
    XhBaseApplication() {

    override fun onCreate() {
        super.onCreate()

        //初始化ContextManager，供后续上下文类型（`Application`或者`Activity`）的全局统一
        ContextManager.instance.init(this)
    }
}
