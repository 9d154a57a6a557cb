/*
 * Declares the user operations other services call: reading and setting the active user's level,
 * tutorial steps, balance-sent mark, resource-aggregation flag and location, and listing,
 * switching, renaming and removing users. UserService implements it over the stored preferences.
 */
package com.devtodev.analytics.internal.services

import app.level.LocationState
import com.devtodev.analytics.internal.domain.User

interface IUserService {
    fun getUserLevel(): Int
    fun setUserLevel(level: Int)
    fun getAllUsers(): List<User>
    fun getActiveUserId(): String?
    fun isDefaultUser(): Boolean
    fun activateUser(userId: String)
    fun replaceUserId(user: User, userId: String)
    fun removeInactiveUsers(users: List<User>)
    fun hasBackendIds(): Boolean
    fun isTutorialStepMarked(step: Int): Boolean
    fun markTutorialStep(step: Int)
    fun changeCurBalanceSentMark(isSent: Boolean)
    fun isBalanceSentForActiveUser(): Boolean
    fun resourceAggregation(isEnabled: Boolean)
    fun activateLocation(location: LocationState)
    fun getLocation(): LocationState?
    fun clearLocation(isAllUsers: Boolean)
}
