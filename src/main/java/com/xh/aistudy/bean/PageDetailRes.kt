/*
 * Response envelope carrying one page's detail data, which may be null.
 */
package com.xh.aistudy.bean

class PageDetailRes(
    val data: PageDetailData?
) :BaseResponse()
