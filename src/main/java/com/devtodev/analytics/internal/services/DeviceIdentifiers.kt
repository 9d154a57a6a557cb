package com.devtodev.analytics.internal.services

/**
 * The device's own id and the active user's backend id (0 until the server gives one).
 */
class DeviceIdentifiers(val deviceIdentifier: String, val devtodevId: Long)
