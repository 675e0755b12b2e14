/*
 * Gson type token describing DeleteRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.DeleteRes

class DeleteNoteResType : TypeToken<DeleteRes>()
