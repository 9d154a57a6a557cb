/*
 * Builds the JSON record, code "di", describing the device from android.os.Build as it was when
 * the object was built; it carries no session or level.
 */
package analytics.events

import android.os.Build
import event.PaymentBaseEvent
import org.json.JSONObject

internal class DeviceInfoEvent : PaymentBaseEvent {
    override val code = "di"
    val timestamp = System.currentTimeMillis()
    /**
     * A null Build value leaves its key out of the JSON.
     */
    val manufacturer: String? = Build.MANUFACTURER
    val model: String? = Build.MODEL
    val osVersion: String? = Build.VERSION.RELEASE

    override fun getJson(): String =
        JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("manufacturer", manufacturer)
            accumulate("model", model)
            accumulate("osVersion", osVersion)
        }.toString()
}
