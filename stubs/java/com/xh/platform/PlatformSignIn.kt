// Stand-in for the platform's sign-in service (not rebuilt here): writes the signed-in user into the MMKV store UserManager reads.
package com.xh.platform

import com.tencent.mmkv.MMKV
import com.xh.common.manager.UserManager

/** Signs a user in or out of the platform, using UserManager's store id and keys. MMKV must be initialised. */
object PlatformSignIn {

    @JvmStatic
    fun signIn(userId: String, environmentType: Int) {
        val store = MMKV.mmkvWithID(UserManager.STORE_ID)
        store.encode(UserManager.KEY_USER_ID, userId)
        store.encode(UserManager.KEY_ENVIRONMENT_TYPE, environmentType)
    }

    @JvmStatic
    fun signOut() {
        val store = MMKV.mmkvWithID(UserManager.STORE_ID)
        store.removeValueForKey(UserManager.KEY_USER_ID)
        store.removeValueForKey(UserManager.KEY_ENVIRONMENT_TYPE)
    }
}
