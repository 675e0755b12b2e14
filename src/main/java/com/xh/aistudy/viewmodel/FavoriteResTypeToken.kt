/*
 * Gson type token naming FavoriteRes as the deserialization target.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.FavoriteRes

class FavoriteResTypeToken : TypeToken<FavoriteRes>()
