/*
 * Runs base setup, then initializes MMKV with this application context before the user manager.
 * Supplies a new AppConfig on each call, and null from getC, getM and getS.
 */
package com.xh.aistudy

import com.tencent.mmkv.MMKV
import com.xh.common.app.AppConfig
import com.xh.common.base.BaseApplication
import com.xh.common.manager.UserManager
import com.xh.xhcore.common.config.BaseXHAppConfig
import com.xh.xhcore.common.http.strategy.LogUtils

class AiStudyApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        // 使用当前 Application 的 Context 初始化 MMKV
        MMKV.initialize(this)

        // 初始化用户管理器
        UserManager.getInstance().init()
    }

    override fun getAppConfig(): BaseXHAppConfig {
        return AppConfig()
    }

    /**
     * Only writes a debug log; it adds no root URLs.
     */
    override fun initRootUrlMap() {
        LogUtils.d("initRootUrlMap")
    }

    override fun getC(): String? {
        return null
    }

    override fun getM(): String? {
        return null
    }

    override fun getS(): String? {
        return null
    }
}
