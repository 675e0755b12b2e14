/*
 * Gson type token describing PageRes, usable as a callback's target Type.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.PageRes

class PageResType : TypeToken<PageRes>()
