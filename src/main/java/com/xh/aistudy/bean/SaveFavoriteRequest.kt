package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * 收藏请求体。
 */
data class SaveFavoriteRequest(
    /** 页面图片的 base64 */
    @SerializedName("pagebase64") val pageBase64: String
)
