/*
 * Gson type token describing TextbookExitRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.TextbookExitRes

class TextbookExitResType : TypeToken<TextbookExitRes>()
