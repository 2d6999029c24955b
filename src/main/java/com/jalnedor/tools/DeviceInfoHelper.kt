package com.jalnedor.tools

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

class DeviceInfoHelper(private val context: Context) {
    
    /**
     * 获取 GAID（Google Advertising ID）
     * GAID 是 Android 系统提供的广告标识符，可能为 null 或空字符串
     * @param result MethodChannel 结果回调
     */
    fun fetchGaid(result: MethodChannel.Result) {
        // getAdvertisingIdInfo blocks, so it runs off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val gaid = advertisingInfo.id
                
                // 检查 GAID 是否为空或空字符串
                if (gaid == null || gaid.isBlank()) {
                    // GAID 为空，返回 null
                    Handler(Looper.getMainLooper()).post {
                        result.success(null)
                    }
                    return@execute
                }
                
                // 检查是否启用广告跟踪限制
                if (advertisingInfo.isLimitAdTrackingEnabled) {
                    // 用户限制了广告跟踪，不返回 GAID
                    Handler(Looper.getMainLooper()).post {
                        result.success(null)
                    }
                    return@execute
                }
                
                Handler(Looper.getMainLooper()).post {
                    result.success(gaid)
                }
            } catch (e: Exception) {
                // 获取 GAID 失败，返回 null
                Handler(Looper.getMainLooper()).post {
                    result.success(null)
                }
            }
        }
        // The queued task still runs; the thread then ends.
        executor.shutdown()
    }
}
