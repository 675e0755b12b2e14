/*
 * Splash screen that shows the app version, then opens MainActivity after 2 seconds. If the user
 * session is not valid, it instead shows a toast and closes at once. The delayed navigation is
 * posted on a main-looper Handler, and onDestroy clears that Handler so navigation never fires
 * after the screen is gone.
 */
package com.xh.aistudy.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.xh.aistudy.R
import com.xh.common.base.BaseVM
import com.xh.common.base.BaseVmActivity
import com.xh.common.manager.UserManager
import com.xh.common.utils.ToastUtils

class WelcomeActivity : BaseVmActivity<BaseVM>() {
    private val tvVersion by lazy { findViewById<TextView>(R.id.tvVersion) }
    private val handler = Handler(Looper.getMainLooper())
    override fun getLayoutResId(): Int {
        return R.layout.activity_welcome
    }

    override fun initView() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            tvVersion.text = "版本号：$versionName"
        } catch (e: Exception) {
            tvVersion.text = "版本号：v1.0.0"
        }
        if (!UserManager.isValid()){
            ToastUtils.showShort("请先登录平台")
            finish()
            return
        }
        handler.postDelayed({
            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, including the 2-second
        // navigation.
        handler.removeCallbacksAndMessages(null)
    }

}
