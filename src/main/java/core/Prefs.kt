package core

import android.content.Context
import android.content.SharedPreferences

/** The DevTools' stored settings; values put are written together by [save]. */
object Prefs {
    private lateinit var sp: SharedPreferences
    private var editor: SharedPreferences.Editor? = null

    fun init(context: Context) {
        sp = context.getSharedPreferences("applog_devtools", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun getString(key: String, defValue: String): String = sp.getString(key, defValue) ?: defValue

    fun putInt(key: String, value: Int) {
        edit().putInt(key, value)
    }

    /** Stores [code] as the pairing code ("_shenon_code") and writes every value put before. */
    fun save(code: String) {
        edit().putString("_shenon_code", code).apply()
        editor = null
    }

    private fun edit(): SharedPreferences.Editor = editor ?: sp.edit().also { editor = it }
}

/** The pairing code handed over when the tool starts. */
object CodeStore {
    private var stored = ""
    val code: String get() = stored

    fun setCode(code: String) {
        stored = code
    }
}

/** Whether the tool is on (1) or off, as stored under "devtools_enabled". */
object DevToolsConfig {
    var enabled = 0

    fun load() {
        enabled = Prefs.getInt("devtools_enabled", 0)
    }
}
