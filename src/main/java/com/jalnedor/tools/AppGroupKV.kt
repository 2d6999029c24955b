/*
 * Serves Flutter method-channel calls that store, read, remove, test, list and clear key-value
 * pairs, with each group kept in its own SharedPreferences file named from the groupId. Every
 * handler reads its arguments from a map and rejects a missing or blank groupId (and key, where
 * one is needed) with INVALID_ARGS before touching prefs(groupId). Values that SharedPreferences
 * cannot hold directly are written as prefixed strings: doubles under DOUBLE_PREFIX, and maps and
 * lists as JSON under JSON_PREFIX. decode reverses this on read, so Dart gets back booleans,
 * longs, doubles, strings, maps and lists. Writes go through apply, so the result is sent before
 * the change reaches disk.
 */
package com.jalnedor.tools

import android.content.Context
import android.content.SharedPreferences

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

/**
 * App Group 隔离 KV 存储
 * 每个 App Group 使用独立的 SharedPreferences 文件，实现数据隔离
 */
class AppGroupKV(private val context: Context) {
    companion object {
        /**
         * Marks a string as an encoded double, so 2.5 is stored as "__double__:2.5" and
         * decodeString reads it back as 2.5.
         */
        private const val DOUBLE_PREFIX = "__double__:"
        /**
         * Marks a string whose body is a JSON object or array written by setItem.
         */
        private const val JSON_PREFIX = "__json__:"
        /**
         * Joined with the groupId to name the preferences file, so group "a" uses app_group_kv_a
         * and groups never see each other's keys.
         */
        private const val PREFS_PREFIX = "app_group_kv_"
    }

    private fun prefs(groupId: String): SharedPreferences {
        return context.getSharedPreferences(PREFS_PREFIX + groupId, Context.MODE_PRIVATE)
    }

    fun setItem(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        val key = args?.get("key") as? String
        if (groupId.isNullOrBlank() || key.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId/key is required", null)
            return
        }
        val value = args?.get("value")
        val p = prefs(groupId).edit()
        // Int is widened to Long, so 3 reads back as a Long. Any type not listed is stored as its
        // toString and reads back as a plain string.
        when (value) {
            // A null value, including a missing "value" entry, deletes the key instead of storing
            // anything and still answers true.
            null -> {
                p.remove(key).apply()
                result.success(true)
                return
            }
            is Boolean -> p.putBoolean(key, value)
            is Int -> p.putLong(key, value.toLong())
            is Long -> p.putLong(key, value)
            is Float -> p.putString(key, DOUBLE_PREFIX + value.toDouble())
            is Double -> p.putString(key, DOUBLE_PREFIX + value)
            is String -> p.putString(key, value)
            is Map<*, *> -> {
                // mapToJson first makes nested values JSON-ready, so {"a": [1, null]} is stored as
                // "__json__:{"a":[1,null]}".
                val json = JSONObject(mapToJson(value))
                p.putString(key, JSON_PREFIX + json.toString())
            }
            is List<*> -> {
                val arr = JSONArray(listToJson(value))
                p.putString(key, JSON_PREFIX + arr.toString())
            }
            else -> p.putString(key, value.toString())
        }
        // One apply covers every put branch; the null branch applied its own remove and returned
        // early.
        p.apply()
        result.success(true)
    }

    fun getItem(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        val key = args?.get("key") as? String
        if (groupId.isNullOrBlank() || key.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId/key is required", null)
            return
        }

        val sp = prefs(groupId)
        // A missing key answers null here. This cannot be told apart from a stored entry that
        // decodes to null.
        if (!sp.contains(key)) {
            result.success(null)
            return
        }

        // Reading through the all map keeps the stored type, which decode needs in order to pick
        // how to convert the value.
        val raw = sp.all[key]
        val decoded = decode(raw)
        result.success(decoded)
    }

    fun removeItem(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        val key = args?.get("key") as? String
        if (groupId.isNullOrBlank() || key.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId/key is required", null)
            return
        }

        prefs(groupId).edit().remove(key).apply()
        result.success(true)
    }

    /**
     * Tests presence only, so a key deleted by setItem with a null value reports false.
     */
    fun containsKey(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        val key = args?.get("key") as? String
        if (groupId.isNullOrBlank() || key.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId/key is required", null)
            return
        }

        result.success(prefs(groupId).contains(key))
    }

    fun getAllItems(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        if (groupId.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId is required", null)
            return
        }

        val map = HashMap<String, Any?>()
        val all = prefs(groupId).all
        // Null keys are skipped, and each value is decoded as getItem would decode it. A group
        // with no entries answers an empty map.
        for ((k, v) in all) {
            if (k == null) continue
            map[k] = decode(v)
        }
        result.success(map)
    }

    fun clear(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
        val groupId = args?.get("groupId") as? String
        if (groupId.isNullOrBlank()) {
            result.error("INVALID_ARGS", "groupId is required", null)
            return
        }

        // Empties only this group's file; the other groups' files are untouched.
        prefs(groupId).edit().clear().apply()
        result.success(true)
    }

    // ---- helpers ----

    private fun decode(raw: Any?): Any? {
        // setItem never stores a Float, so this branch covers Floats written to the same file by
        // other code; they are widened to Double.
        return when (raw) {
            is Boolean, is Int, is Long -> raw
            is Float -> raw.toDouble()
            is String -> decodeString(raw)
            else -> raw
        }
    }

    private fun decodeString(s: String): Any? {
        if (s.startsWith(DOUBLE_PREFIX)) {
            return s.removePrefix(DOUBLE_PREFIX).toDoubleOrNull()
        }
        if (s.startsWith(JSON_PREFIX)) {
            val json = s.removePrefix(JSON_PREFIX).trim()
            return try {
                // The first character chooses the parser. A body that starts with neither bracket,
                // or one that fails to parse, is returned as the full stored string, prefix
                // included.
                when {
                    json.startsWith("[") -> jsonArrayToList(JSONArray(json))
                    json.startsWith("{") -> jsonObjectToMap(JSONObject(json))
                    else -> s
                }
            } catch (_: Throwable) {
                s
            }
        }
        return s
    }

    private fun mapToJson(map: Map<*, *>): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        for ((k, v) in map) {
            // Null keys are dropped and other keys go through toString, so {1: "x"} becomes {"1":
            // "x"}.
            val key = k?.toString() ?: continue
            out[key] = anyToJsonCompatible(v)
        }
        return out
    }

    private fun listToJson(list: List<*>): List<Any?> {
        return list.map { anyToJsonCompatible(it) }
    }

    private fun anyToJsonCompatible(v: Any?): Any? {
        return when (v) {
            // JSONObject.NULL keeps null entries inside the JSON; jsonToAny turns them back into
            // null on read.
            null -> JSONObject.NULL
            is Boolean, is Int, is Long, is Double, is Float, is String -> v
            is Map<*, *> -> JSONObject(mapToJson(v))
            is List<*> -> JSONArray(listToJson(v))
            else -> v.toString()
        }
    }

    private fun jsonObjectToMap(obj: JSONObject): HashMap<String, Any?> {
        val out = HashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = jsonToAny(obj.get(k))
        }
        return out
    }

    private fun jsonArrayToList(arr: JSONArray): ArrayList<Any?> {
        val out = ArrayList<Any?>()
        for (i in 0 until arr.length()) {
            out.add(jsonToAny(arr.get(i)))
        }
        return out
    }

    private fun jsonToAny(v: Any?): Any? {
        return when (v) {
            // Any parser value that is not one of the listed types is returned as its string form.
            null, JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(v)
            is JSONArray -> jsonArrayToList(v)
            is Boolean, is Int, is Long, is Double, is String -> v
            else -> v.toString()
        }
    }
}
