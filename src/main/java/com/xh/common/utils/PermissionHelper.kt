/*
 * Wraps XXPermissions to check and request the all-files, image-reading and camera permissions
 * from an Activity, and reports each result through PermCallback. All three request methods pass
 * the library result to handleResult. handleResult treats an empty denied list as a full grant.
 * Otherwise it asks whether the denials are marked do-not-ask-again, and if so shows a toast and
 * opens settings before calling onDenied.
 */
package com.xh.common.utils

import android.app.Activity
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

/**
 * 权限请求工具类
 * 封装常用权限的申请逻辑
 */
class PermissionHelper private constructor() {

    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so the instance is built once, on first
         * access.
         */
        val instance: PermissionHelper by lazy { PermissionHelper() }
    }

    /**
     * 权限请求回调
     * @param onGranted    全部授予
     * @param onDenied    被拒绝回调，neverAsk=true 表示用户勾选了「不再询问」
     */
    interface PermCallback {
        fun onGranted()
        fun onDenied(neverAsk: Boolean)
    }

    /**
     * 请求所有文件权限（Activity）
     */
    fun requestAllFile(activity: Activity, callback: PermCallback) {
        val perm = PermissionLists.getManageExternalStoragePermission()
        // Only this request method pre-checks, so an already granted permission calls onGranted
        // without any request.
        if (XXPermissions.isGrantedPermission(activity, perm)) {
            callback.onGranted()
            return
        }
        XXPermissions.with(activity)
            .permission(perm)
            .request(object : OnPermissionCallback {
                override fun onPermissionResult(grantedList: List<IPermission?>, deniedList: List<IPermission?>) {
                    // grantedList is ignored; only the denied list decides the outcome.
                    handleResult(activity, deniedList, callback)
                }
            })
    }

    /**
     * 检查是否已授予所有文件访问权限
     */
    fun hasAllFilePerm(activity: Activity): Boolean {
        return XXPermissions.isGrantedPermission(activity, PermissionLists.getManageExternalStoragePermission())
    }

     /**
     * 请求图片读取权限（Activity）
     */
    fun requestImage(activity: Activity, callback: PermCallback) {
        val perm = PermissionLists.getReadMediaImagesPermission()
        // With no pre-check here, the request goes to the library even when the permission is
        // already held.
        XXPermissions.with(activity)
            .permission(perm)
            .request(object : OnPermissionCallback {
                override fun onPermissionResult(grantedList: List<IPermission?>, deniedList: List<IPermission?>) {
                    handleResult(activity, deniedList, callback)
                }
            })
    }

    /**
     * 检查是否已授予图片读取权限
     */
    fun hasImagePerm(activity: Activity): Boolean {
        return XXPermissions.isGrantedPermission(activity, PermissionLists.getReadMediaImagesPermission())
    }

    /**
     * 请求相机权限（Activity）
     */
    fun requestCamera(activity: Activity, callback: PermCallback) {
        val perm = PermissionLists.getCameraPermission()
        XXPermissions.with(activity)
            .permission(perm)
            .request(object : OnPermissionCallback {
                override fun onPermissionResult(grantedList: List<IPermission?>, deniedList: List<IPermission?>) {
                    handleResult(activity, deniedList, callback)
                }
            })
    }

    /**
     * 检查是否已对拍照有调用权限
     */
    fun hasCameraPerm(activity: Activity): Boolean {
        return XXPermissions.isGrantedPermission(activity, PermissionLists.getCameraPermission())
    }

    /**
     * 直接进入应用权限设置页
     */
    fun goSetting(activity: Activity) {
        // Unlike handleResult, this passes no permission list to the settings page.
        XXPermissions.startPermissionActivity(activity)
    }

    private fun handleResult(activity: Activity,
                             deniedList: List<IPermission?>,
                             callback: PermCallback ) {
        if (deniedList.isEmpty()) {
            callback.onGranted()
        } else {
            val doNotAsk: Boolean = XXPermissions.isDoNotAskAgainPermissions( activity, deniedList)
            // onDenied runs straight after the settings page is launched, without waiting for the
            // user to come back from it.
            if(doNotAsk){
                ToastUtils.showShort("请前往设置页面授予权限")
                XXPermissions.startPermissionActivity(activity, deniedList)
            }
            // neverAsk mirrors doNotAsk, so a caller can tell a plain denial from one that already
            // opened settings.
            callback.onDenied(doNotAsk)
        }
    }
}
