package analytics.session

import com.devtodev.analytics.external.analytics.DTDReferralProperty

/**
 * Hands the install referrer's properties to the session manager.
 */
class ReferrerCallback internal constructor(private val manager: AnalyticsSessionManager) {
    /**
     * Forwards unchanged; the internal constructor keeps creation inside this module.
     */
    fun onReferrer(utmData: Map<DTDReferralProperty, String>) = manager.sendReferralData(utmData)
}
