package com.zoho.livechat.android.modules.common.result

import result.toResult

typealias SalesIQResult<T> = result.Result<T>

/** The name some callers use for [toResult]. */
fun <T> kotlin.Result<T>.toSalesIQResult(): SalesIQResult<T> = toResult()
