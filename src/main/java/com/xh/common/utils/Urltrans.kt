/*
 * Exchanges a URL for a temporary secure URL through DownloadSecurityUtil, then passes the result
 * to successCallback or signals failCallback.
 */
package com.xh.common.utils

import android.text.TextUtils
import android.util.Log
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.security.DownloadSecurityUtil

class Urltrans {

    fun secureExchangeTempUrl( url: String,
                                       failCallback: (() -> Unit)? = null,
                                       successCallback: (String) -> Unit ) {
          // This local shadows the parameter, so the suffixed form is what gets sent and what
          // every log line prints.
          val url = url + "?!"
          Log.d("secureExchangeTempUrl", "转换前URL: $url")
          DownloadSecurityUtil.getSecureTempUrl( url,
              callBack = object : XHRequestCallBack.HttpCallBack<String?>() {
                  override fun success(t: String?) {
                      // A null or empty result is logged and reported as a failure.
                      if (TextUtils.isEmpty(t)) {
                          Log.d("secureExchangeTempUrl", "转换结果为空 - 原始URL: $url")
                          failCallback?.invoke()
                      } else {
                          // The isEmpty check rules out null, so t!! cannot throw here; the
                          // success log runs after the callback and is skipped if the callback
                          // throws.
                          successCallback(t!!)
                          Log.d("secureExchangeTempUrl", "转换成功 - 转换前: $url\n转换后: $t")
                      }
                  }

                  // Failure is logged and reported through failCallback.
                  override fun failed(code: Int, msg: String?) {
                      Log.d(
                          "secureExchangeTempUrl",
                          "转换失败 - 原始URL: $url, code: $code, msg: $msg"
                      )
                      failCallback?.invoke()
                  }
              })
      }
}
