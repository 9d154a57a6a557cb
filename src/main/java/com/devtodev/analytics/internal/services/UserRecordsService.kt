/*
 * Loads a JSON array of records from one preferences key into memory. Each added record is tagged
 * with the active user's numeric id, and the whole list is written back after every change.
 * Subclasses read only the records of a single user.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Records kept per user under one key of the preferences, so that they outlast a restart.
 */
abstract class UserRecordsService(protected val factory: ServicesFactory, private val key: String) {
    /**
     * A missing key reads as "[]", which gives an empty list.
     */
    private val records = JSONArray(factory.preferences.getString(key, "[]")).let { stored ->
        MutableList(stored.length()) { stored.getJSONObject(it) }
    }

    private fun save() = factory.preferences.edit().putString(key, JSONArray(records).toString()).apply()

    protected fun add(record: JSONObject) {
        records.add(record.put("userId", factory.userService.activeUser.id))
        save()
    }

    /**
     * Matches on the numeric id, not userId, so records stay with a user after replaceUserId
     * renames it.
     */
    protected fun recordsOf(user: User = factory.userService.activeUser) = records.filter { it.getLong("userId") == user.id }

    fun removeResources(user: User) {
        records.removeAll { it.getLong("userId") == user.id }
        save()
    }

    fun removeResourcesForActiveUser() = removeResources(factory.userService.activeUser)

    fun removeInactiveUsers(users: List<User>) = users.forEach { removeResources(it) }

    fun removeAllResources() {
        records.clear()
        save()
    }
}
