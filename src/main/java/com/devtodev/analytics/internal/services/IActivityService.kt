/*
 * Session timing, implemented by ActivityService: start reports whether a new session opened.
 */
package com.devtodev.analytics.internal.services

interface IActivityService {
    val sessionId: Long?
    fun isActive(): Boolean
    fun startActivity(): Boolean
    fun stopActivity(): Long?
}
