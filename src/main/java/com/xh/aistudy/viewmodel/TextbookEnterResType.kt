/*
 * Gson type token describing TextbookEnterRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.TextbookEnterRes

class TextbookEnterResType : TypeToken<TextbookEnterRes>()
