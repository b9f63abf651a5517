package com.zoho.livechat.android.modules.common.data.remote.responses

/**
 * One answer of the chat server: the data and paging flag on success, the server's error
 * (code and message) otherwise, and the response headers in both cases.
 */
data class SalesIQResponse<T>(
    val data: T?,
    val isSuccess: Boolean = true,
    val moreDataAvailable: Boolean = false,
    val headers: Map<String, String>? = null,
    val error: Error? = null
) {

    data class Error(val errorResponse: ErrorResponse) {

        val code: Int?
            get() = errorResponse.error.code

        data class ErrorResponse(val error: Error) {

            data class Error(val code: Int, val message: String)
        }
    }

    companion object {

        // A failure that never reached the server has no server code: it gets -1.
        fun <T> failure(throwable: Throwable): SalesIQResponse<T> = SalesIQResponse(
            data = null,
            isSuccess = false,
            error = Error(Error.ErrorResponse(Error.ErrorResponse.Error(-1, throwable.message ?: throwable.toString())))
        )
    }
}
