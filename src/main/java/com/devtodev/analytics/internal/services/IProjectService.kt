/*
 * Project-level device identity, tracking consent, referrer handling, payment marking and purchase
 * filtering.
 */
package com.devtodev.analytics.internal.services

import analytics.session.ReferrerCallback
import event.PaymentBaseEvent
import org.json.JSONObject

interface IProjectService {
    /**
     * ConfigService URL-encodes deviceIdentifier into its backend id request.
     */
    fun getDeviceIdentifiers(): DeviceIdentifiers
    fun getDeviceInfo(): PaymentBaseEvent
    /**
     * While this returns false, EventsService drops every event it is given.
     */
    fun getTrackingAvailable(): Boolean
    fun setTrackingAvailable(isAvailable: Boolean)
    fun isRefererSent(): Boolean
    fun setRefererSent(isSent: Boolean)
    /**
     * Answers through ReferrerCallback, which passes the map on to the session manager.
     */
    fun getReferrerData(callback: ReferrerCallback)
    fun isCurrencyPaymentMarked(orderId: String): Boolean
    fun markCurrencyPayment(orderId: String)
    fun getActualPurchaseList(list: List<JSONObject>): List<JSONObject>
    fun getObfuscatedAccountId(): String
    fun getSDKVersion(): String
    fun isUserCounting(): Boolean
    fun paramsCount(): Int
}
