/*
 * Keeps one stored flag that starts false. History restore counts as needed until
 * markAsSendRestoredHistory sets the flag.
 */
package com.devtodev.analytics.internal.services

import com.devtodev.analytics.internal.core.ServicesFactory

class SubscriptionService(private val factory: ServicesFactory) {
    fun isNeedRestoreHistory() = !factory.preferences.getBoolean(RESTORED, false)

    fun markAsSendRestoredHistory() = factory.preferences.edit().putBoolean(RESTORED, true).apply()

    companion object {
        private const val RESTORED = "restoredHistorySent"
    }
}
