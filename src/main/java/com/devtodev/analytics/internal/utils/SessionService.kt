package com.devtodev.analytics.internal.utils

import analytics.api.Analytics
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Runs beside the app, so that the session ends when the user removes the app's task.
 */
class SessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // manager is null if the SDK was never initialized. Then the service only stops itself.
        Analytics.manager?.stopActivity()
        stopSelf()
    }
}
