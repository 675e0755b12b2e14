/*
 * Links one block id to its assets; the assets list may be null.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class BlockAssetItem(
    @SerializedName("block_id") val blockId: Int,
    val assets: List<AssetItem>?
)
