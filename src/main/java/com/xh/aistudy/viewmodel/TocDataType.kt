/*
 * Supplies TocDataRes as a reflective Type for Gson deserialization.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.TocDataRes

class TocDataType : TypeToken<TocDataRes>()
