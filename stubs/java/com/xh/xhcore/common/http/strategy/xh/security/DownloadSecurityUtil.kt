// Stand-in for the maker's xhcore library (not available here): exchanges a stored-file url for a signed temporary one.
package com.xh.xhcore.common.http.strategy.xh.security

import com.google.gson.JsonParser
import com.xh.xhcore.common.http.XHHttpClient
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import java.net.URLEncoder

/**
 * GET TEMP_URL_ENDPOINT?url=<URL-encoded url>; the server answers
 * {"status":200,"data":{"temp_url":"<signed url>"}} → callBack.success(temp_url).
 * HTTP error: failed(status, message); "status" other than 200: failed(status, message);
 * no temp_url, IO error: failed(-1, message). Callbacks run on the OkHttp thread.
 */
object DownloadSecurityUtil {

    const val TEMP_URL_ENDPOINT = "https://oss-security.xh.example/api/v1/oss/temp-url"

    @JvmStatic
    fun getSecureTempUrl(url: String, callBack: XHRequestCallBack.HttpCallBack<String?>) {
        val proxy = XHRequestProxy.createOkHttp()
        proxy.setUrl(TEMP_URL_ENDPOINT + "?url=" + URLEncoder.encode(url, "UTF-8"))
        proxy.setMethod("GET")
        proxy.setExchangeToMainThread(false)
        proxy.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(t: String) {
                // (status, temp_url), or null when the answer is not of the expected shape.
                val answer: Pair<Int, String?>? = try {
                    val json = JsonParser.parseString(t).asJsonObject
                    val status = if (json.has("status")) json.get("status").asInt else 200
                    val data = json.get("data")
                    val tempUrl = if (data != null && data.isJsonObject && data.asJsonObject.has("temp_url"))
                        data.asJsonObject.get("temp_url").asString else null
                    status to tempUrl
                } catch (e: RuntimeException) {
                    null
                }
                when {
                    answer == null -> callBack.failed(-1, "unexpected temp-url answer: $t")
                    answer.first != 200 ->
                        callBack.failed(answer.first, XHHttpClient.errorMessage(t, "temp-url exchange failed"))
                    answer.second.isNullOrEmpty() -> callBack.failed(-1, "no data.temp_url in answer: $t")
                    else -> callBack.success(answer.second)
                }
            }

            override fun failed(code: Int, msg: String) {
                callBack.failed(code, msg)
            }
        })
        proxy.request()
    }
}
