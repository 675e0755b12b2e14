/*
 * Gson type token naming SavedItemsRes as the deserialization target.
 */
package com.xh.aistudy.viewmodel

import com.google.gson.reflect.TypeToken
import com.xh.aistudy.bean.SavedItemsRes

class SavedItemsResTypeToken : TypeToken<SavedItemsRes>()
