/*
 * Adds a nullable TextbookEnterData payload to whatever BaseResponse declares.
 */
package com.xh.aistudy.bean

class TextbookEnterRes(
    val data: TextbookEnterData?
) : BaseResponse()
