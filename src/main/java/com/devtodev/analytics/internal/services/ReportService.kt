/*
 * Builds one JSON report per user with queued events, but only while tracking is on. It then
 * drains the report list in order on the factory's executor, posting each report to /report. The
 * list is shared between the caller's thread and the executor, so every access holds its lock. A
 * report leaves the list only after the request returns a non-null answer.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns each user's queued events into a report and posts the reports to the server, keeping each
 * until the server accepts it.
 */
class ReportService(private val factory: ServicesFactory) {
    /**
     * Each pair keeps its user so that removeInactiveUsers can drop that user's unsent reports.
     */
    private val reports = mutableListOf<Pair<User, String>>()

    fun sendBufferedEvents() {
        val projectService = factory.projectService
        if (!projectService.getTrackingAvailable()) return
        val events = factory.eventsService.events
        synchronized(reports) {
            events.filterValues { it.isNotEmpty() }.forEach { (user, queued) ->
                reports.add(user to JSONObject().apply {
                    put("deviceId", projectService.getDeviceIdentifiers().deviceIdentifier)
                    put("userId", user.userId ?: "")
                    put("backendId", user.backendId)
                    put("events", JSONArray(queued.map { JSONObject(it.getJson()) }))
                }.toString())
            }
        }
        // With tracking off the method returns before this line, so the events stay queued for a
        // later send.
        events.clear()
        factory.executor.execute {
            while (true) {
                val report = synchronized(reports) { reports.firstOrNull() } ?: break
                // A null answer stops the loop and leaves this report first in line, to be retried
                // on the next sendBufferedEvents.
                if (factory.request("/report", report.second) == null) break
                synchronized(reports) { reports.remove(report) }
            }
        }
    }

    fun removeInactiveUsers(users: List<User>) = synchronized(reports) { reports.removeAll { it.first in users } }

    fun removeAllReports() = synchronized(reports) { reports.clear() }
}
