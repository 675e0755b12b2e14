/*
 * Adds a NoteData payload to the fields inherited from BaseResponse.
 */
package com.xh.aistudy.bean

class NoteRes(
    val data: NoteData
) : BaseResponse()
