/*
 * Gson type token describing TextbookCompleteRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.TextbookCompleteRes

class TextbookCompleteResType : TypeToken<TextbookCompleteRes>()
