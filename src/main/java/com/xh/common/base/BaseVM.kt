/*
 * Turns callback-style HTTP, upload and download proxies into suspend functions that ViewModels
 * can call, returning ApiResult instead of throwing. Every method follows the same path: it
 * creates a fresh proxy, configures the URL, method and body, attaches a callback, then calls
 * request(). The callback then resumes the suspended coroutine with Success or Error. The five
 * verb helpers are inline with a reified type, so the JSON reply can be parsed into the caller's
 * full generic type. No state is kept on the ViewModel between calls, so concurrent requests share
 * nothing here.
 */
package com.xh.common.base

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadProxy
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadProxy
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

open class BaseVM : ViewModel() {

    // 在内联函数中通过reified修饰的类型参数,可以在运行时拿到传入的类型
    // Java中泛型是通过类型擦除实现的,但是内联函数中就可以拿到传入的类型,

    suspend inline fun <reified T> get(url: String, requestData: Any? = null, serviceType: String = ""): ApiResult<T> {
        // 因为内联函数最终就是把代码拷贝过去,因此这里直接此处就可以拿到泛型的真实类型
        val type = object : TypeToken<T>() {}.type
        // The anonymous TypeToken subclass above records T with its type arguments. For example, T
        // = List<User> yields java.util.List<User>, so Gson builds User objects rather than
        // generic maps. The coroutine then stays suspended until one of the callbacks below
        // resumes it.
        return suspendCancellableCoroutine { continuation ->
            XHRequestProxy.createOkHttp().apply {
                this.setServerType(serviceType)
                this.setUrl(url)
                this.setMethod("GET")
                // A null requestData leaves the body unset rather than sending a serialized null.
                if (requestData != null)
                    this.setBodyData(requestData)
                // The callback is not moved to the main thread; resume() hands the result back to
                // the caller's coroutine context regardless.
                this.setExchangeToMainThread(false)

                this.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(json: String) {
                        // Parsing failures are caught and reported as code -1 with the exception
                        // message, so the caller only ever sees ApiResult and never a Gson
                        // exception. An example is a non-JSON reply when T expects an object.
                        try {
                            continuation.resume(ApiResult.Success(Gson().fromJson(json, type)))
                        } catch (e: Exception) {
                            continuation.resume(ApiResult.Error(-1,"反序列化失败: ${e.message}"))
                        }
                    }

                    override fun failed(code: Int, msg: String) {
                        // Transport or server failures pass the proxy's own code and message
                        // through unchanged.
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                // request() comes after setCallback, so the response always has a callback through
                // which to resume the coroutine.
                this.request()
            }
        }
    }

    /**
     * Same flow as get with method POST, plus an optional timeout.
     */
    suspend inline fun <reified T> post(
        url: String,
        requestData: Any? = null,
        timeout: Long? = null,
        serviceType: String = ""
    ): ApiResult<T> {
        val type = object : TypeToken<T>() {}.type
        return suspendCancellableCoroutine { continuation ->
            XHRequestProxy.createOkHttp().apply {
                this.setServerType(serviceType)
                this.setUrl(url)
                this.setMethod("POST")
                // The timeout is applied only when given; null keeps whatever default the proxy
                // has.
                timeout?.let { this.setTimeout(it) }
                if (requestData != null)
                    this.setBodyData(requestData)
                this.setExchangeToMainThread(false)

                this.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(json: String) {
                        try {
                            continuation.resume(ApiResult.Success(Gson().fromJson(json, type)))
                        } catch (e: Exception) {
                            continuation.resume(ApiResult.Error(-1,"反序列化失败: ${e.message}"))
                        }
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                this.request()
            }
        }
    }

    /**
     * Same flow as get with method PATCH; there is no timeout option.
     */
    suspend inline fun <reified T> patch(url: String, requestData: Any? = null, serviceType: String = ""): ApiResult<T> {
        val type = object : TypeToken<T>() {}.type
        return suspendCancellableCoroutine { continuation ->
            XHRequestProxy.createOkHttp().apply {
                this.setServerType(serviceType)
                this.setUrl(url)
                this.setMethod("PATCH")
                if (requestData != null)
                    this.setBodyData(requestData)
                this.setExchangeToMainThread(false)

                this.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(json: String) {
                        try {
                            continuation.resume(ApiResult.Success(Gson().fromJson(json, type)))
                        } catch (e: Exception) {
                            continuation.resume(ApiResult.Error(-1,"反序列化失败: ${e.message}"))
                        }
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                this.request()
            }
        }
    }

    /**
     * Same flow as post with method PUT, including the optional timeout.
     */
    suspend inline fun <reified T> put(
        url: String,
        requestData: Any? = null,
        timeout: Long? = null,
        serviceType: String = ""
    ): ApiResult<T> {
        val type = object : TypeToken<T>() {}.type
        return suspendCancellableCoroutine { continuation ->
            XHRequestProxy.createOkHttp().apply {
                this.setServerType(serviceType)
                this.setUrl(url)
                this.setMethod("PUT")
                timeout?.let { this.setTimeout(it) }
                if (requestData != null)
                    this.setBodyData(requestData)
                this.setExchangeToMainThread(false)

                this.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(json: String) {
                        try {
                            continuation.resume(ApiResult.Success(Gson().fromJson(json, type)))
                        } catch (e: Exception) {
                            continuation.resume(ApiResult.Error(-1,"反序列化失败: ${e.message}"))
                        }
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                this.request()
            }
        }
    }

    /**
     * Same flow as get with method DELETE; requestData, if given, is still sent as a body.
     */
    suspend inline fun <reified T> delete(url: String, requestData: Any? = null, serviceType: String = ""): ApiResult<T> {
        val type = object : TypeToken<T>() {}.type
        return suspendCancellableCoroutine { continuation ->
            XHRequestProxy.createOkHttp().apply {
                this.setServerType(serviceType)
                this.setUrl(url)
                this.setMethod("DELETE")
                if (requestData != null)
                    this.setBodyData(requestData)
                this.setExchangeToMainThread(false)

                this.setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(json: String) {
                        try {
                            continuation.resume(ApiResult.Success(Gson().fromJson(json, type)))
                        } catch (e: Exception) {
                            continuation.resume(ApiResult.Error(-1,"反序列化失败: ${e.message}"))
                        }
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                this.request()
            }
        }
    }

    /**
     * Uploads one local file and resumes with the path string the upload callback reports, or with
     * the proxy's error code and message; being open, subclasses may replace it.
     */
    open suspend fun uploadFile(
        url: String = "https://fileserver.example/XHFileServer/file/upload/CA114017",
        localPath: String,
        extraPath: String? = null
    ): ApiResult<String> {
        return suspendCancellableCoroutine { continuation ->
            XHUploadProxy.createOkHttp().let {
                // The extra path segments always start with a fixed prefix and the current time in
                // milliseconds, followed by the optional extraPath. For example, extraPath "img"
                // at time 12345 gives [aistudy, 12345, img], so repeated uploads of the same file
                // land under different time segments.
                val list = arrayListOf("aistudy", System.currentTimeMillis().toString())
                extraPath?.let { list.add(extraPath) }
                it.setUrl(url)
                it.setLocalPath(localPath)
                // A fixed JSON parameter string is sent with every single-file upload.
                it.setRequestJsonParams("{\"timeout\":10000}")
                it.setExchangeToMainThread(false)
                it.setAliyunExtraPath(list)
                it.setCallback(object : XHRequestCallBack.XHUploadCallBack() {
                    override fun success(reqId: Int, filePath: String) {
                        continuation.resume(ApiResult.Success(filePath))
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                it.request()
            }
        }
    }

    /**
     * Uploads several files in one request. Unlike uploadFile, extraPath is passed through as
     * given with no prefix or time segment, and it is not set at all when null. Success still
     * carries a single filePath string from the callback.
     */
    open suspend fun uploadFiles(url: String, localPaths: Array<String>, extraPath: List<String>? = null): ApiResult<String> {
        return suspendCancellableCoroutine { continuation ->
            XHUploadProxy.createOkHttp().let {
                it.setUrl(url)
                it.setLocalPaths(localPaths)
                it.setRequestJsonParams("{\"timeout\":10000}")
                it.setExchangeToMainThread(false)
                extraPath?.let { path -> it.setAliyunExtraPath(path) }
                it.setCallback(object : XHRequestCallBack.XHUploadCallBack() {
                    override fun success(reqId: Int, filePath: String) {
                        continuation.resume(ApiResult.Success(filePath))
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                it.request()
            }
        }
    }

    /**
     * Downloads url to savePath and resumes with the path the callback reports, or with the
     * proxy's error code and message.
     */
    open suspend fun downloadFile(url: String, savePath: String): ApiResult<String> {
        return suspendCancellableCoroutine { continuation ->
            XHDownloadProxy.createOkHttp().let {
                it.setUrl(url)
                it.setSavePath(savePath)
                // No JSON parameters are sent with the download.
                it.setRequestJsonParams(null)
                it.setExchangeToMainThread(false)
                it.setCallback(object : XHRequestCallBack.XHDownloadCallBack() {
                    override fun success(path: String) {
                        continuation.resume(ApiResult.Success(path))
                    }

                    override fun failed(code: Int, msg: String) {
                        continuation.resume(ApiResult.Error(code,msg))
                    }
                })

                it.request()
            }
        }
    }

    /**
     * Returns null here; subclasses can override it to supply a list of interceptors.
     */
    open fun getInterceptors(): List<Any>? {
        return null
    }
}
