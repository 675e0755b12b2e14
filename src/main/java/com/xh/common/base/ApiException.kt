package com.xh.common.base

/**
 * Unified exception type thrown by [getOrThrow].
 * @property code  error code
 * @property message  human-readable message
 */
class ApiException(val code: Int, override val message: String) : Exception(message)
