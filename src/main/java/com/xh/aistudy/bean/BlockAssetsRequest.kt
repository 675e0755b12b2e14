/*
 * Request body listing block ids, serialized under the JSON key block_ids.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class BlockAssetsRequest(
    @SerializedName("block_ids") val blockIds: List<Int>
)
