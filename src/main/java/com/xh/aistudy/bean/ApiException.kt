package com.xh.aistudy.bean

/**
 * 业务异常对应的自定义异常
 */
class ApiException(val code: Int, override val message: String?, val errorDetail: String?) :
    Exception(message)
