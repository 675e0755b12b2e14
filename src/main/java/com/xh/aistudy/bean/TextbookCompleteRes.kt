/*
 * Wraps a BaseResponse around nullable textbook completion progress data.
 */
package com.xh.aistudy.bean

class TextbookCompleteRes(
    val data: TextbookCompleteData?
) : BaseResponse()
