@file:JvmName("ApiResultKt")

package com.xh.common.base

/**
 * Extract data on success or throw [ApiException] on failure.
 * Useful when you prefer exception style over when-branching.
 */
fun <T> ApiResult<T>.getOrThrow(): T = when (this) {
    is ApiResult.Success -> data
    is ApiResult.Error -> throw ApiException(code, message)
}

/**
 * Extract data on success or null on failure.
 */
fun <T> ApiResult<T>.getOrNull(): T? = when (this) {
    is ApiResult.Success -> data
    is ApiResult.Error -> null
}
