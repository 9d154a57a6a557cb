package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User

/**
 * The active user's people properties, with their updated and pending-clear marks.
 */
class PeopleService(private val factory: ServicesFactory) {
    /**
     * Read on every access, so a switch of the active user takes effect at once.
     */
    private val user get() = factory.userService.activeUser

    /**
     * A pending clear must be sent even when no property was updated.
     */
    val isNeedToSend get() = user.updatedPeople.isNotEmpty() || user.clearPeople
    val isNeedToClear get() = user.clearPeople

    /** The updated properties, or all of them when forced. */
    fun getParameters(isForce: Boolean): Map<String, Any?> =
        if (isForce) user.people.toMap() else user.people.filterKeys { it in user.updatedPeople }

    /**
     * Removes through the map's values view, so the entries leave the user's map itself.
     */
    fun removeNulls() = user.people.values.removeAll { it == null }

    fun unmarkUpdated() = user.updatedPeople.clear()

    fun unmarkCleared() {
        user.clearPeople = false
    }

    fun removeInactiveUsers(users: List<User>) = users.forEach {
        it.people.clear()
        it.updatedPeople.clear()
    }
}
