/*
 * Gson model of a typed asset with its H5 page URL, mapped from snake_case JSON keys.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class AssetItem(
    val id: Int,
    @SerializedName("asset_type") val assetType: Int,
    @SerializedName("asset_type_name") val assetTypeName: String,
    @SerializedName("h5_url") val h5Url: String
)
