/*
 * Response types inherit these three shared fields; error stays null unless set.
 */
package com.xh.aistudy.bean

/**
 * Common envelope of every server response: status code, message and optional error text.
 */
open class BaseResponse {
    var status: Int = 0
    var message: String = ""
    var error: String? = null
}
