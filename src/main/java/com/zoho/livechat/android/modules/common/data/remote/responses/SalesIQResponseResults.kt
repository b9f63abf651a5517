package com.zoho.livechat.android.modules.common.data.remote.responses

import result.Result

/** The response as a result: its data on success, its error as the cause otherwise. */
fun <T> SalesIQResponse<T>.toSalesIQResult(): Result<T> =
    if (isSuccess) Result(data) else Result.failure(Throwable(error?.errorResponse?.error?.message ?: "The request failed"))

/** The result of a successful response, null for a failed one. */
fun <T> SalesIQResponse<T>.toResultOrNull(): Result<T>? = if (isSuccess) Result(data) else null
