package com.xh.aistudy.bean

/**
 * 通用收藏操作顶层响应
 */
class FavoriteRes(
    val data: SaveFavoriteResponse?
) : BaseResponse()
