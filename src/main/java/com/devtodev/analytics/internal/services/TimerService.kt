/*
 * A runnable posted on the main-thread handler calls sendBufferedEvents and then reposts itself
 * every 10 000 ms. This repeats until stopTimers removes it.
 */
package com.devtodev.analytics.internal.services

import android.os.Handler
import android.os.Looper
import com.devtodev.analytics.internal.core.ServicesFactory

/**
 * While started, sends the buffered events every SEND_INTERVAL ms on the main looper.
 */
class TimerService(private val factory: ServicesFactory) {
    private val handler = Handler(Looper.getMainLooper())
    private val send = object : Runnable {
        override fun run() {
            factory.reportService.sendBufferedEvents()
            handler.postDelayed(this, SEND_INTERVAL)
        }
    }

    fun startTimers() {
        // Removing first stops repeated starts from running two chains side by side. The first
        // send comes one interval later, not at once.
        handler.removeCallbacks(send)
        handler.postDelayed(send, SEND_INTERVAL)
    }

    fun stopTimers() = handler.removeCallbacks(send)

    companion object {
        const val SEND_INTERVAL = 10_000L
    }
}
