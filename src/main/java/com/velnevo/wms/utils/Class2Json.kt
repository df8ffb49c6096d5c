/*
 * Converts between objects and JSON text: convert serialises any object with a new Gson instance,
 * and getMap copies a JSON object's top-level keys and values into a HashMap.
 */
package com.velnevo.wms.utils

import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

object Class2Json {

    fun convert(data: Any): String {
        return Gson().toJson(data)
    }
    // JSON字符串转map

    fun getMap(jsonString: String?): HashMap<String, Any>? {
        try {
            val jsonObject = JSONObject(jsonString)
            val keyIter: Iterator<String> = jsonObject.keys()
            var key: String
            var value: Any?
            val valueMap = HashMap<String, Any>()
            while (keyIter.hasNext()) {
                key = keyIter.next()
                value = jsonObject.get(key)
                valueMap[key] = value as Any

            }
            return valueMap
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only after a JSONException, so malformed JSON gives null instead of a map.
        return null
    }
}
