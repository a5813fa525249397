package com.veltanex.frdp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recursively turns JSON into Kotlin values: objects become maps, arrays lists, and
 * JSONObject.NULL becomes null.
 */
@Throws(JSONException::class)
private fun decode(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith {
        decode(value.get(it))
    }
    is JSONArray -> (0 until value.length()).map {
        decode(value.get(it))
    }
    else -> value
}
