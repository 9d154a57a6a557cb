/*
 * Holds queued events per user in memory until they are removed, either for a list of users or all
 * at once.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import event.PaymentBaseEvent

/**
 * The queued events per user. While tracking is off, events are dropped.
 */
class EventsService(private val factory: ServicesFactory) {
    /**
     * Keyed by the User object itself; User does not override equals, so two objects with the same
     * id are separate keys.
     */
    val events = mutableMapOf<User, MutableList<PaymentBaseEvent>>()

    /**
     * The default user is read on each call, so the event goes to whoever is active at that
     * moment.
     */
    fun addEvent(event: PaymentBaseEvent, user: User = factory.userService.activeUser) {
        if (factory.projectService.getTrackingAvailable()) events.getOrPut(user) { mutableListOf() }.add(event)
    }

    fun removeInactiveUsers(users: List<User>) = users.forEach { events.remove(it) }

    fun removeAllEvents() = events.clear()
}
