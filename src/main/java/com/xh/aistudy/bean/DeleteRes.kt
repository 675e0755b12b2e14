package com.xh.aistudy.bean

/**
 * 删除操作顶层响应
 */
class DeleteRes(
    val data: DeleteData?
) : BaseResponse()
