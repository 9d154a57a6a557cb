/*
 * These are the calls an app makes once the library is running; Analytics.initialize hands back
 * its session manager typed as this interface. Values the library has to look up reach the caller
 * through a handler passed in, so the caller gets them through that handler and not as a return
 * value.
 */
package analytics.api

import analytics.payments.PaymentType
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import event.ResourceBalance
import org.json.JSONObject

/**
 * What an app calls on the library once Analytics.initialize has started it.
 */
interface SdkCallbacks {
    fun notifyDevtodevId()
    fun fetchTrackingAvailable(completionHandler: (Boolean) -> Unit)
    fun sendBufferedEvents()
    fun fetchObfuscatedAccountId(completionHandler: (String) -> Unit)
    /**
     * Takes a block where the other fetch methods take a completionHandler, and is used the same
     * way.
     */
    fun fetchRestoreHistoryFlag(block: (Boolean) -> Unit)
    fun fetchSdkVersion(completionHandler: (String) -> Unit)
    fun fetchDeviceId(completionHandler: (String) -> Unit)
    fun setUserId(newUserId: String)
    fun renameUser(fromUserId: String, toUserId: String)
    fun fetchUserLevel(completionHandler: (Int) -> Unit)
    fun markTutorialStep(step: Int)
    fun sendSocialNetworkJoin(socialNetwork: String)
    fun fetchActiveUserId(completionHandler: (String) -> Unit)
    fun setUserLevel(level: Int)
    fun setTrackingAvailable(isAvailable: Boolean)
    fun sendCustomEvent(eventName: String, parameters: Map<String, Any>)
    /**
     * accrualType is Earned or Bought, the only two DTDAccrualType values; ResourceType reuses
     * their numbers 0 and 1.
     */
    fun addCurrencyAccrual(currencyName: String, amount: Long, source: String, accrualType: DTDAccrualType)
    fun sendPurchase(purchaseId: String, purchaseType: String, amount: Long, resources: ResourceBalance)
    fun sendLevelUp(level: Int, balances: ResourceBalance)
    fun sendCurrentBalance(balances: ResourceBalance)
    fun startProgression(eventName: String, parameters: DTDStartProgressionEventParameters)
    fun finishProgression(eventName: String, parameters: DTDFinishProgressionEventParameters)
    fun sendPayment(paymentData: PaymentData, paymentType: PaymentType)
    fun restorePurchases(list: List<JSONObject>)
    fun sendSocialNetworkPost(socialNetworkPostData: SocialNetworkPostData)
    /**
     * Keys are DTDReferralProperty values; ReferrerCallback forwards the install referrer's map to
     * the session manager in this same shape.
     */
    fun sendReferralData(utmData: Map<DTDReferralProperty, String>)
    fun sendAdImpression(adImpression: ValidateAdImpressionData)
    /**
     * The only member that answers by return value rather than through a handler.
     */
    fun getParamsCount(): Int
}
