// Stand-in for Google Play's Install Referrer client, which Maven Central does not serve: it answers
// the referrer string set on it (none by default) through the members that ProjectService calls.
// Compiled with the main code and left out of the jar, where the app's own client takes its place.
package com.android.installreferrer.api

import android.content.Context

class InstallReferrerClient private constructor() {
    /**
     * Answers at once on the caller's thread, unlike Google Play's client, which answers
     * asynchronously.
     */
    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(
        if (referrer == null) InstallReferrerResponse.FEATURE_NOT_SUPPORTED else InstallReferrerResponse.OK
    )

    fun getInstallReferrer() = ReferrerDetails(referrer!!)

    fun endConnection() {}

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient()
    }

    object InstallReferrerResponse {
        const val OK = 0
        const val FEATURE_NOT_SUPPORTED = 2
    }

    companion object {
        /** The install referrer that the stand-in answers. */
        var referrer: String? = null

        fun newBuilder(context: Context) = Builder(context)
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(private val referrer: String) {
    fun getInstallReferrer() = referrer
}
