/*
 * Keeps downloaded images as files in a folder under the app's cache directory, naming each file
 * by the MD5 hex of its original URL. init must set that folder first. preloadImage calls init
 * itself when needed, while checkCacheExists and getCacheFilePath just return false or null until
 * then. preloadImage returns a cached file younger than 720 hours; otherwise it exchanges the URL
 * for a temporary one, downloads it on the IO dispatcher straight into the cache file, refreshes
 * the file's timestamp and reports on the main thread. Age is read from the file's last-modified
 * time, and an expired file is deleted when a lookup meets it.
 */
package com.xh.aistudy.utils

import android.content.Context
import com.xh.common.base.ApiResult
import com.xh.common.utils.Urltrans
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.callback.BaseNetworkFailedHandlerCallback
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadProxy
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 简洁图片缓存管理器 - 纯缓存功能，不依赖具体加载库
 */
object GlideLoadUtil {

    // 常量配置
    private const val CACHE_DIR_NAME = "image_cache"

    // 缓存配置 - 基于时间缓存，默认缓存30天
    private val CACHE_VALID_DURATION = TimeUnit.HOURS.toMillis(720)//默认缓存30天

    // 私有变量
    private lateinit var cacheDir: File
    private val urltrans = Urltrans()

    /**
     * 初始化缓存目录
     */
    fun init(context: Context) {
        // Calling init again points at the same folder and only creates it when it is missing.
        cacheDir = File(context.cacheDir, CACHE_DIR_NAME).apply {
            if (!exists()) mkdirs()
        }
    }

    // ================== 工具函数 ==================

    /**
     * MD5哈希函数
     */
    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val hashBytes = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so
        // 0x0a gives "0a", -1 gives "ff", and the 16-byte digest gives a 32-character name.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 获取缓存文件实例
     */
    private fun getCacheFile(url: String): File {
        // The same URL always maps to the same file, and the name carries no extension.
        val fileName = md5(url)
        return File(cacheDir, fileName)
    }

    /**
     * 检查缓存如果有效则返回文件，无效或过期则清理并返回null
     */
    private fun getValidCacheFile(url: String): File? {
        // A lateinit field throws if read before assignment, so this guard turns "not initialised"
        // into a cache miss.
        if (!::cacheDir.isInitialized) return null

        val cacheFile = getCacheFile(url)
        if (!cacheFile.exists()) return null

        val lastModified = cacheFile.lastModified()
        // A file touched 29 days ago is kept, one touched 31 days ago is deleted, and exactly 720
        // hours still counts as valid.
        val isValid = System.currentTimeMillis() - lastModified <= CACHE_VALID_DURATION

        if (!isValid) {
            cacheFile.delete()
            return null
        }

        return cacheFile
    }

    /**
     * 更新缓存文件的最后修改时间
     */
    private fun updateCacheTime(url: String) {
        val cacheFile = getCacheFile(url)
        if (cacheFile.exists()) {
            // This runs only after a successful download, so reading a cached file never extends
            // its life.
            cacheFile.setLastModified(System.currentTimeMillis())
        }
    }

    /**
     * 下载文件并保存到指定路径 - 使用 suspendCancellableCoroutine 简化
     */
    private suspend fun downloadFile(tempUrl: String, savePath: String): ApiResult<String> {
        // Suspends until the download reports back, and either the success or the failure callback
        // resumes it with an ApiResult.
        return suspendCancellableCoroutine { continuation ->
            val down = XHDownloadProxy.createOkHttp()
            down.url = tempUrl
            down.savePath = savePath
            down.requestJsonParams = null
            down.setExchangeToMainThread(false) //强制下载的回调不在主线程进行,以确保回调在线程中完成
            down.setCallback(object : XHRequestCallBack.XHDownloadCallBack() {
                override fun success(path: String) {
                    continuation.resume(ApiResult.Success(path))
                }

                override fun failed(errcode: Int, errmsg: String) {
                    continuation.resume(ApiResult.Error(errcode, errmsg))
                }
            } as BaseNetworkFailedHandlerCallback)
            down.request()
        }
    }

    // ================== 核心功能方法 ==================

    /**
     * 检查缓存是否存在
     * @param url 要检查的URL
     * @return 缓存文件是否存在
     */
    fun checkCacheExists(url: String?): Boolean {
        // Age is not checked here, so this can return true for an expired file that
        // getCacheFilePath would delete and report as null.
        if (url.isNullOrEmpty() || !::cacheDir.isInitialized) return false
        return getCacheFile(url).exists()
    }

    /**
     * 获取缓存文件路径
     * @param url 要获取缓存路径的URL
     * @return 缓存文件的绝对路径，如果不存在或已过期则返回null
     */
    fun getCacheFilePath(url: String?): String? {
        if (url.isNullOrEmpty() || !::cacheDir.isInitialized) return null
        return getValidCacheFile(url)?.absolutePath
    }

    // ================== 预加载缓存相关方法 ==================

    /**
     * 预加载图片到缓存（转换临时URL、下载并缓存，不负责加载显示）
     * @param context 上下文
     * @param url 要预加载的原始URL
     * @param callback 缓存完成回调 (isSuccess: Boolean, filePath: String?)
     */
    fun preloadImage(context: Context, url: String?, callback: ((Boolean, String?) -> Unit)? = null) {
        if (url.isNullOrEmpty()) {
            callback?.invoke(false, null)
            return
        }

        // Lazy init lets preloading work even when init was never called.
        if (!::cacheDir.isInitialized) init(context)

        // 先检查是否已有有效缓存
        val validCache = getValidCacheFile(url)
        if (validCache?.exists() == true) {
            // On a cache hit the callback runs synchronously on the caller's thread and no network
            // request is made.
            callback?.invoke(true, validCache.absolutePath)
            return
        }
        //需要拿到临时URL，走临时URL去下载
        urltrans.secureExchangeTempUrl(url) { tempUrl ->
            downloadAndCacheOnly(context, url, tempUrl, callback)
        }
    }

    /**
     * 仅下载缓存文件（不触发加载显示）
     */
    private fun downloadAndCacheOnly(context: Context, originalUrl: String, tempUrl: String, callback: ((Boolean, String?) -> Unit)? = null) {
        // Each call starts a new coroutine in its own scope on the IO dispatcher, independent of
        // any caller lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The file is named from the original URL, not the temporary one, so later lookups
                // by the original URL find it.
                val cacheFile = getCacheFile(originalUrl)

                // 使用临时URL下载文件
                when (val result = downloadFile(tempUrl, cacheFile.absolutePath)) {
                    is ApiResult.Success -> {
                        updateCacheTime(originalUrl)
                        // Callbacks are switched to the main dispatcher so callers may update UI
                        // directly.
                        withContext(Dispatchers.Main) {
                            callback?.invoke(true, cacheFile.absolutePath)
                        }
                    }

                    is ApiResult.Error -> {
                        withContext(Dispatchers.Main) {
                            callback?.invoke(false, null)
                        }
                    }

                }
            } catch (e: Exception) {
                // Any thrown exception is reported to the callback the same way as a download
                // error.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, null)
                }
            }
        }
    }

}
