/*
 * Adds a nullable TextbookExitData payload to whatever BaseResponse declares.
 */
package com.xh.aistudy.bean

class TextbookExitRes(
    val data: TextbookExitData?
) : BaseResponse()
