/*
 * Holds the string method names for initializing, checking initialization, sending events,
 * starting tracking, logout and identify, so callers compare against constants instead of
 * literals.
 */
package com.example.tiktok_events_sdk

object TikTokMethodName {
    const val INITIALIZE = "initialize"
    const val IS_ALREADY_INITIALIZED = "isAlreadyInitialized"

    const val SEND_EVENT = "sendEvent"
    const val SEND_CUSTOM_EVENT = "sendCustomEvent"

    const val START_TRACK = "startTrack"

    const val LOGOUT="logout"
    const val IDENTIFY="identify"
}
