/*
 * Supplies PageDetailRes as a reflective Type for Gson, read by both page detail request helpers.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.PageDetailRes

class VisiblePageDetailType : TypeToken<PageDetailRes>()
