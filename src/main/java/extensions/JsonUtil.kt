package extensions

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

object JsonUtil {

    /** [json] as a [cls]; null when it does not fit. */
    fun <T> fromJson(gson: Gson, json: JsonObject, cls: Class<T>): T? =
        try {
            gson.fromJson(json, cls)
        } catch (e: JsonParseException) {
            null
        }
}

typealias GsonUtil = JsonUtil
