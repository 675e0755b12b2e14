/*
 * Reads the signed-in user's id and the environment type from a shared MMKV store through one
 * process-wide instance. The store is opened by init or, on first use, by the private store()
 * getter, so the getters work before init as long as MMKV itself is ready.
 */
package com.xh.common.manager

import com.tencent.mmkv.MMKV

/**
 * The signed-in platform user. The platform's sign-in writes the user into the MMKV store
 * [STORE_ID]; every getter reads that store live, so a sign-in after [init] is seen at once.
 */
class UserManager private constructor() {

    /**
     * Volatile, so a store opened on one thread is seen by getters running on another.
     */
    @Volatile
    private var store: MMKV? = null

    /** Opens the platform's user store. MMKV must be initialised first. */
    fun init() {
        store = MMKV.mmkvWithID(STORE_ID)
    }

    /** The signed-in user's id, or "0" when nobody is signed in. */
    fun getUserId(): String {
        val userId = store().decodeString(KEY_USER_ID, null)
        // A missing id and a blank one both become NO_USER, so isValid treats them alike.
        return if (userId.isNullOrBlank()) NO_USER else userId
    }

    /** 3 = development, 2 = test, anything else (0 when unset) = production. */
    fun getEnvironmentType(): Int = store().decodeInt(KEY_ENVIRONMENT_TYPE, 0)

    /**
     * Opens the store lazily when init has not run and keeps it for later calls.
     */
    private fun store(): MMKV = store ?: MMKV.mmkvWithID(STORE_ID).also { store = it }

    companion object {
        /** MMKV id of the store the platform's sign-in writes. */
        const val STORE_ID = "xh_platform_user"
        /** The user id, a String holding an integer. */
        const val KEY_USER_ID = "user_id"
        /** The environment type, an Int. */
        const val KEY_ENVIRONMENT_TYPE = "environment_type"

        private const val NO_USER = "0"

        /**
         * Created with the companion, so getInstance and isValid always share this one instance.
         */
        private val shared = UserManager()

        @JvmStatic
        fun getInstance(): UserManager = shared

        /** True when a user is signed in. */
        @JvmStatic
        fun isValid(): Boolean = shared.getUserId() != NO_USER
    }
}
