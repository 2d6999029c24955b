package devtools

import android.content.Context
import android.util.TypedValue
import java.util.concurrent.ConcurrentHashMap

object ClassUtils {
    /** [value] dp in pixels. */
    fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    fun hasClass(name: String): Boolean = try {
        Class.forName(name, false, ClassUtils::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

/** Whether the SDK's build plugin was applied: it adds its info class to the app. */
object PluginChecker {
    private const val PLUGIN_CLASS = "com.bytedance.applog.plugin.PluginInfo"

    fun check(): String? = if (ClassUtils.hasClass(PLUGIN_CLASS)) PLUGIN_CLASS else null
}

/** The AK and SK set for each app id, which the DevTools functions need. */
object AkSkConfig {
    val instance: MutableMap<String, Pair<String, String>> = ConcurrentHashMap()
}
