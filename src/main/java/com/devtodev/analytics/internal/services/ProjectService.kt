/*
 * Answers project- and device-level questions from the preferences and the services factory. These
 * cover a device id that is created once and then stored, the tracking switch, the referrer-sent
 * mark and the set of marked payment order ids. It also reads the install referrer, hashes the
 * active user id, reads the SDK version and returns two values of the SDK config. Each setter
 * writes its preference through edit and apply.
 */
package com.devtodev.analytics.internal.services

import analytics.events.DeviceInfoEvent
import analytics.session.ReferrerCallback
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.internal.core.ServicesFactory
import event.PaymentBaseEvent
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class ProjectService(private val factory: ServicesFactory) : IProjectService {
    private val preferences = factory.preferences
    /**
     * This is read once at construction. On first run a random UUID is generated and stored, so
     * the id stays the same across restarts until the preferences are cleared.
     */
    private val deviceIdentifier: String = preferences.getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }

    /**
     * Pairs the stored device id with the active user's backendId, which UserService.hasBackendIds
     * treats as unset while it is 0.
     */
    override fun getDeviceIdentifiers() = DeviceIdentifiers(deviceIdentifier, factory.userService.activeUser.backendId)

    override fun getDeviceInfo(): PaymentBaseEvent = DeviceInfoEvent()

    /**
     * The default is true, so tracking counts as on until it is explicitly turned off.
     */
    override fun getTrackingAvailable() = preferences.getBoolean(TRACKING, true)

    override fun setTrackingAvailable(isAvailable: Boolean) = preferences.edit().putBoolean(TRACKING, isAvailable).apply()

    override fun isRefererSent() = preferences.getBoolean(REFERRER_SENT, false)

    override fun setRefererSent(isSent: Boolean) = preferences.edit().putBoolean(REFERRER_SENT, isSent).apply()

    /** Asks Google Play for the install referrer and hands its utm_ properties to the callback. */
    override fun getReferrerData(callback: ReferrerCallback) {
        val client = InstallReferrerClient.newBuilder(factory.context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // The referrer arrives as a bare query string. Prefixing "?" lets Uri.parse
                    // read it as query parameters, so "utm_source=shop&utm_campaign=spring" yields
                    // values for source and campaign.
                    val referrer = Uri.parse("?" + client.getInstallReferrer().getInstallReferrer())
                    // Each DTDReferralProperty is looked up as "utm_" plus its lowercased name,
                    // and properties missing from the referrer are dropped. A non-OK response
                    // never calls the callback.
                    callback.onReferrer(DTDReferralProperty.values().mapNotNull { property ->
                        referrer.getQueryParameter("utm_" + property.name.lowercase())?.let { property to it }
                    }.toMap())
                }
                // This runs for every response code, so the connection is closed whether or not
                // the referrer was read.
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    /**
     * The empty default set makes an order id unmarked when nothing has been stored yet.
     */
    override fun isCurrencyPaymentMarked(orderId: String) = orderId in preferences.getStringSet(ORDERS, emptySet())!!

    /**
     * Stores a new set made of the old ids plus orderId rather than changing the returned set.
     * Marking the same id twice leaves a single entry.
     */
    override fun markCurrencyPayment(orderId: String) =
        preferences.edit().putStringSet(ORDERS, preferences.getStringSet(ORDERS, emptySet())!! + orderId).apply()

    /** The purchases whose orderId is not marked. */
    override fun getActualPurchaseList(list: List<JSONObject>) = list.filter { !isCurrencyPaymentMarked(it.optString("orderId")) }

    /**
     * Hashes the active user id with SHA-256; for the default user that id is the device id. Each
     * of the 32 bytes becomes two lowercase hex digits, giving a 64-character string.
     */
    override fun getObfuscatedAccountId(): String =
        MessageDigest.getInstance("SHA-256").digest(factory.userService.getActiveUserId()!!.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Reads analytics/version.txt from the classpath root and trims surrounding whitespace.
     */
    override fun getSDKVersion() = javaClass.getResource("/analytics/version.txt")!!.readText().trim()

    /**
     * optBoolean yields false while the SDK config lacks the key.
     */
    override fun isUserCounting() = factory.configService.sdkConfig.optBoolean("userCounting")

    /**
     * optInt yields 0 while the SDK config lacks the key.
     */
    override fun paramsCount() = factory.configService.sdkConfig.optInt("paramsCount")

    companion object {
        private const val DEVICE_ID = "deviceId"
        private const val TRACKING = "trackingAvailable"
        private const val REFERRER_SENT = "referrerSent"
        private const val ORDERS = "markedOrders"
    }
}
