/*
 * The referral fields an install referrer's map is keyed by.
 */
package com.devtodev.analytics.external.analytics

enum class DTDReferralProperty {
    Source,
    Medium,
    Content,
    Campaign,
    Term
}
