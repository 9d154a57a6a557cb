/*
 * Forwards messages to android.util.Log under the single tag "Analytics", at error, warning, info
 * and debug levels.
 */
package com.devtodev.analytics.internal.logger

import android.util.Log

internal object Logger {
    private const val TAG = "Analytics"

    /**
     * throwable may be null, and Log then prints only the message.
     */
    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }

    fun warning(message: String, throwable: Throwable?) {
        Log.w(TAG, message, throwable)
    }

    fun info(message: String, throwable: Throwable?) {
        Log.i(TAG, message, throwable)
    }

    fun debug(message: String, throwable: Throwable?) {
        Log.d(TAG, message, throwable)
    }
}
