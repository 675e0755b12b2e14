package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.PageDetailRes

/** PageDetailRes 的类型令牌 */
class GetPageDetailTypeToken : TypeToken<PageDetailRes>()
