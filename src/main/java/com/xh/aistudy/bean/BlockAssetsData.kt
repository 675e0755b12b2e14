/*
 * Payload wrapping per-block asset lists; the list itself may be null.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class BlockAssetsData(
    @SerializedName("block_assets") val blockAssets: List<BlockAssetItem>?
)
