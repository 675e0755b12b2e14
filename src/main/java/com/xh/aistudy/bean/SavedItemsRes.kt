/*
 * A response whose nullable data holds one page of saved items.
 */
package com.xh.aistudy.bean

class SavedItemsRes(val data: SavedItemsData?) : BaseResponse()
