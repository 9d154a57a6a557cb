package com.devtodev.analytics.internal.services

import android.os.SystemClock
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User

class ActivityService(private val factory: ServicesFactory) : IActivityService {
    override var sessionId: Long? = null
        private set
    private var active = false
    private var startTime = 0L
    private var stopTime = 0L
    private var sessionUser: User? = null

    override fun isActive() = active

    /**
     * Opens a new session unless the current one belongs to the active user and was stopped less
     * than SESSION_TIMEOUT ago; true when a new one was opened.
     */
    override fun startActivity(): Boolean {
        active = true
        // elapsedRealtime counts through sleep and ignores clock changes; e.g. stopped at 100_000,
        // resumed at 150_000: 50_000 < 60_000 keeps the session.
        startTime = SystemClock.elapsedRealtime()
        val user = factory.userService.activeUser
        if (sessionId != null && user == sessionUser && startTime - stopTime < SESSION_TIMEOUT) return false

        // Wall-clock ms, also stored on the user so UserComparator can order users by it.
        sessionId = System.currentTimeMillis()
        sessionUser = user
        user.sessionId = sessionId
        factory.userService.save()
        return true
    }

    /** The seconds since the matching start. */
    override fun stopActivity(): Long? {
        active = false
        stopTime = SystemClock.elapsedRealtime()
        // Whole seconds, rounded down: 2_999 ms gives 2.
        return (stopTime - startTime) / 1000
    }

    companion object {
        const val SESSION_TIMEOUT = 60_000L
    }
}
