package com.devtodev.analytics.internal.domain

import app.level.LocationState

/**
 * A user of the app: the default user has a null userId. Services key their maps by this object.
 */
class User(val id: Long, var userId: String?) {
    /**
     * No equals override: users compare by identity, so a rebuilt User is a new map key. Level
     * starts at 1.
     */
    var level = 1
    var sessionId: Long? = null
    var backendId = 0L
    val tutorialSteps = mutableSetOf<Int>()
    var balanceSent = false
    var resourceAggregation = false
    var location: LocationState? = null
    val people = mutableMapOf<String, Any?>()
    val updatedPeople = mutableSetOf<String>()
    var clearPeople = false
}
