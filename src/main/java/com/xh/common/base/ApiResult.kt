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
