/*
 * Response envelope listing each page's image URL and size, possibly null.
 */
package com.xh.aistudy.bean

data class PageRes(
    val data: List<PageInfo>?
): BaseResponse()
