package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.BlockAssetsRes

/** BlockAssetsRes 的类型令牌 */
class BlockAssetsTypeToken : TypeToken<BlockAssetsRes>()
