/*
 * Response that adds a nullable block-assets payload on top of BaseResponse.
 */
package com.xh.aistudy.bean

data class BlockAssetsRes(
    val data: BlockAssetsData?
) : BaseResponse()
