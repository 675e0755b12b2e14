/*
 * Adds a non-null TocData payload to whatever BaseResponse declares.
 */
package com.xh.aistudy.bean

class TocDataRes(
    val data: TocData,
) : BaseResponse()
