/*
 * Gson type token describing NoteDetailRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.NoteDetailRes

class NoteDetailResType : TypeToken<NoteDetailRes>()
