/*
 * Starts SessionService through an explicit intent on the given context.
 */
package com.devtodev.analytics.internal.utils

import android.content.Context
import android.content.Intent

class Services(private val context: Context) {
    fun startSessionService() {
        context.startService(Intent(context, SessionService::class.java))
    }
}
