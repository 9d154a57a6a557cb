/*
 * Keeps every user both in memory and as one JSON string under the "users" preference, with the
 * active user's id under a second key. The constructor restores both. It falls back to the user
 * whose userId is null, creating that user if none exists. activateUser looks users up by userId
 * and creates unknown ones with the next numeric id. Changes to level, tutorial steps, userId and
 * the user list are saved at once. The balance-sent mark, the aggregation flag and the location
 * change only in memory and are not part of the saved JSON.
 */
package com.devtodev.analytics.internal.services

import app.level.LocationState
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * The users, with the active one; the default user has a null userId and the device id as its id.
 */
class UserService(private val factory: ServicesFactory) : IUserService {
    private val users = mutableListOf<User>()
    var activeUser: User
        private set

    init {
        val stored = JSONArray(factory.preferences.getString(USERS, "[]"))
        for (i in 0 until stored.length()) {
            val json = stored.getJSONObject(i)
            // save calls put with a null userId or sessionId, and put with null removes the key. A
            // missing key therefore restores null, rather than the "" or 0 that optString and
            // optLong would return.
            users.add(User(json.getLong("id"), json.optString("userId").takeIf { json.has("userId") }).apply {
                level = json.getInt("level")
                sessionId = json.optLong("sessionId").takeIf { json.has("sessionId") }
                backendId = json.getLong("backendId")
                val steps = json.getJSONArray("steps")
                for (j in 0 until steps.length()) tutorialSteps.add(steps.getInt(j))
            })
        }
        // -1 when nothing is stored. It matches no user, because the ids created by findOrCreate
        // start at 1.
        val activeId = factory.preferences.getLong(ACTIVE_USER, -1)
        activeUser = users.firstOrNull { it.id == activeId } ?: findOrCreate(null)
    }

    /**
     * For example, with ids 1 and 3 present a new userId gets id 4, and with no users the first
     * one gets 1. The new user is added to the list but not saved here.
     */
    private fun findOrCreate(userId: String?) = users.firstOrNull { it.userId == userId }
        ?: User((users.maxOfOrNull { it.id } ?: 0) + 1, userId).also { users.add(it) }

    fun save() {
        val stored = JSONArray(users.map { user ->
            JSONObject().apply {
                put("id", user.id)
                put("userId", user.userId)
                put("level", user.level)
                put("sessionId", user.sessionId)
                put("backendId", user.backendId)
                put("steps", JSONArray(user.tutorialSteps))
            }
        })
        factory.preferences.edit().putString(USERS, stored.toString()).putLong(ACTIVE_USER, activeUser.id).apply()
    }

    override fun getUserLevel() = activeUser.level

    override fun setUserLevel(level: Int) {
        activeUser.level = level
        save()
    }

    override fun getAllUsers(): List<User> = users.toList()

    override fun getActiveUserId(): String? =
        activeUser.userId ?: factory.projectService.getDeviceIdentifiers().deviceIdentifier

    override fun isDefaultUser() = activeUser.userId == null

    /** An empty userId activates the default user; an unknown one gets a new user. */
    override fun activateUser(userId: String) {
        // Switching to a known userId brings back that user's level and tutorial steps. The
        // previous active user stays in the list.
        activeUser = findOrCreate(userId.ifEmpty { null })
        save()
    }

    override fun replaceUserId(user: User, userId: String) {
        user.userId = userId
        save()
    }

    override fun removeInactiveUsers(users: List<User>) {
        this.users.removeAll(users)
        save()
    }

    /**
     * A backendId of 0 counts as not yet assigned.
     */
    override fun hasBackendIds() = activeUser.backendId != 0L

    override fun isTutorialStepMarked(step: Int) = step in activeUser.tutorialSteps

    override fun markTutorialStep(step: Int) {
        activeUser.tutorialSteps.add(step)
        save()
    }

    override fun changeCurBalanceSentMark(isSent: Boolean) {
        activeUser.balanceSent = isSent
    }

    override fun isBalanceSentForActiveUser() = activeUser.balanceSent

    override fun resourceAggregation(isEnabled: Boolean) {
        activeUser.resourceAggregation = isEnabled
    }

    override fun activateLocation(location: LocationState) {
        activeUser.location = location
    }

    override fun getLocation() = activeUser.location

    override fun clearLocation(isAllUsers: Boolean) {
        (if (isAllUsers) users else listOf(activeUser)).forEach { it.location = null }
    }

    companion object {
        private const val USERS = "users"
        private const val ACTIVE_USER = "activeUser"
    }
}
