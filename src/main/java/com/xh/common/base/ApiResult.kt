package com.xh.common.base

/**
 * Unified API call result type.
 *
 * Usage:
 * ```kotlin
 * when (result) {
 *     is ApiResult.Success -> handle(result.data)
 *     is ApiResult.Error   -> showError(result.message)
 * }
 * ```
 */
sealed class ApiResult<out T> {

    /**
     * Successful call, carrying the actual data.
     */
    data class Success<out T>(val data: T) : ApiResult<T>()

    /**
     * Failed call, carrying an error code and message.
     * @property code   error code
     * @property message Human-readable error description
     */
    data class Error(val code: Int, val message: String) : ApiResult<Nothing>()
}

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
