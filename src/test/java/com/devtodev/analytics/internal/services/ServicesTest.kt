package com.devtodev.analytics.internal.services

import analytics.events.TrackingStatusEvent
import android.os.Looper
import com.devtodev.analytics.internal.core.ServicesFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AnalyticsServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val server = AnalyticsServer()
    private val factory = ServicesFactory(RuntimeEnvironment.getApplication(), server.url)

    @After
    fun stopServer() = server.close()

    @Test
    fun reportsReachTheServerPerUserAndNothingWhileTrackingIsOff() {
        factory.eventsService.addEvent(TrackingStatusEvent(true))
        factory.userService.activateUser("anna")
        factory.eventsService.addEvent(TrackingStatusEvent(false))
        factory.reportService.sendBufferedEvents()
        awaitUntil { server.reports.size == 2 }
        assertEquals(listOf("", "anna"), server.reports.map { it.getString("userId") }.sorted())

        factory.projectService.setTrackingAvailable(false)
        factory.eventsService.addEvent(TrackingStatusEvent(true))
        assertTrue(factory.eventsService.events.isEmpty())
    }

    @Test
    fun aSessionGoesOnWithinTheTimeoutAndForTheSameUserOnly() {
        val activity = factory.activityService
        assertTrue(activity.startActivity())
        val first = activity.sessionId
        assertEquals(first, factory.userService.activeUser.sessionId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3L, activity.stopActivity())
        assertFalse(activity.startActivity())
        assertEquals(first, activity.sessionId)

        activity.stopActivity()
        factory.userService.activateUser("anna")
        Thread.sleep(2)
        assertTrue(activity.startActivity())
        val second = activity.sessionId
        assertNotEquals(first, second)

        activity.stopActivity()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityService.SESSION_TIMEOUT))
        Thread.sleep(2)
        assertTrue(activity.startActivity())
        assertNotEquals(second, activity.sessionId)
    }
}
