/*
 * Passes the application to RumBootstrap.startIfEnabled at process start, before any activity
 * runs.
 */
package com.calvono.pixverse

import android.app.Application

import com.calvono.pixverse.rum.RumBootstrap

class PixVerseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RumBootstrap.startIfEnabled(this)
    }
}
