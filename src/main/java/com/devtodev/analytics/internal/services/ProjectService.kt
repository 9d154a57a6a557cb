package com.devtodev.analytics.internal.services

import analytics.events.DeviceInfoEvent
import com.devtodev.analytics.internal.core.ServicesFactory
import event.PaymentBaseEvent
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class ProjectService(private val factory: ServicesFactory) : IProjectService {
    private val preferences = factory.preferences
    private val deviceIdentifier: String = preferences.getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }

    override fun getDeviceIdentifiers() = DeviceIdentifiers(deviceIdentifier, factory.userService.activeUser.backendId)

    override fun getDeviceInfo(): PaymentBaseEvent = DeviceInfoEvent()

    override fun getTrackingAvailable() = preferences.getBoolean(TRACKING, true)

    override fun setTrackingAvailable(isAvailable: Boolean) = preferences.edit().putBoolean(TRACKING, isAvailable).apply()

    override fun isRefererSent() = preferences.getBoolean(REFERRER_SENT, false)

    override fun setRefererSent(isSent: Boolean) = preferences.edit().putBoolean(REFERRER_SENT, isSent).apply()

    override fun isCurrencyPaymentMarked(orderId: String) = orderId in preferences.getStringSet(ORDERS, emptySet())!!

    override fun markCurrencyPayment(orderId: String) =
        preferences.edit().putStringSet(ORDERS, preferences.getStringSet(ORDERS, emptySet())!! + orderId).apply()

    /** The purchases whose orderId is not marked. */
    override fun gerActualPurchaseList(list: List<JSONObject>) = list.filter { !isCurrencyPaymentMarked(it.optString("orderId")) }

    override fun getObfuscatedAccountId(): String =
        MessageDigest.getInstance("SHA-256").digest(factory.userService.getActiveUserId()!!.toByteArray())
            .joinToString("") { "%02x".format(it) }

    override fun getSDKVersion() = javaClass.getResource("/analytics/version.txt")!!.readText().trim()

    override fun isUserCounting() = factory.configService.sdkConfig.optBoolean("userCounting")

    override fun paramsCount() = factory.configService.sdkConfig.optInt("paramsCount")

    companion object {
        private const val DEVICE_ID = "deviceId"
        private const val TRACKING = "trackingAvailable"
        private const val REFERRER_SENT = "referrerSent"
        private const val ORDERS = "markedOrders"
    }
}
