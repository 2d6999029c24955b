/*
 * Reports whether an HTTP proxy is set, as a map sent through a Flutter method-channel result.
 * getProxyInfo sends the map built by detectProxy. On Android 10 and later, detectProxy reads the
 * ConnectivityManager default proxy. On older versions, or when no ConnectivityManager is
 * available, it reads the http.proxyHost and http.proxyPort system properties. Every reply holds
 * isEnabled, and an enabled one adds host, port and type "HTTP".
 */
package com.jalnedor.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.os.Build

import io.flutter.plugin.common.MethodChannel

class ProxyDetector(private val context: Context) {
    
    /**
     * 获取代理信息
     */
    fun getProxyInfo(result: MethodChannel.Result) {
        try {
            val proxyInfo = detectProxy()
            result.success(proxyInfo)
        } catch (e: Exception) {
            result.error("PROXY_ERROR", "获取代理信息失败: ${e.message}", null)
        }
    }
    
    private fun detectProxy(): Map<String, Any?> {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && connectivityManager != null) {
                // Android 10+ 使用新的API
                val defaultProxy = connectivityManager.defaultProxy
                // A proxy equal to a direct proxy built with an empty host and port 0 counts as no
                // proxy.
                if (defaultProxy != null && defaultProxy != ProxyInfo.buildDirectProxy("", 0)) {
                    mapOf(
                        "host" to defaultProxy.host,
                        "port" to defaultProxy.port,
                        "isEnabled" to true,
                        "type" to "HTTP"
                    )
                } else {
                    mapOf("isEnabled" to false)
                }
            } else {
                // 使用传统的系统属性检测
                val proxyHost = System.getProperty("http.proxyHost")
                val proxyPort = System.getProperty("http.proxyPort")
                
                if (proxyHost != null && proxyHost.isNotEmpty()) {
                    // A missing or non-numeric port falls back to 80, so a set host with port
                    // "abc" gives port 80.
                    val port = proxyPort?.toIntOrNull() ?: 80
                    mapOf(
                        "host" to proxyHost,
                        "port" to port,
                        "isEnabled" to true,
                        "type" to "HTTP"
                    )
                } else {
                    mapOf("isEnabled" to false)
                }
            }
        } catch (e: Exception) {
            // Failures here come back as a normal result with isEnabled false plus the message,
            // not as a channel error.
            mapOf("isEnabled" to false, "error" to e.message)
        }
    }
}
