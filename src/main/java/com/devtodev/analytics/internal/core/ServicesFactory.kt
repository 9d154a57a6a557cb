package com.devtodev.analytics.internal.core

import android.content.Context
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.services.*
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Creates each service once and joins them. What must outlast a restart of the app is kept in one
 * SharedPreferences file; network calls run on one background thread against serverUrl.
 */
class ServicesFactory(val context: Context, private val serverUrl: String) {
    val preferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)!!
    val executor = Executors.newSingleThreadExecutor()!!

    /**
     * Each service is built on first use under lazy's default lock, so services can reach one
     * another through this factory without a construction cycle.
     */
    val projectService by lazy { ProjectService(this) }
    val userService by lazy { UserService(this) }
    val activityService by lazy { ActivityService(this) }
    val configService by lazy { ConfigService(this) }
    val currencyAccrualService by lazy { CurrencyAccrualService(this) }
    val eventsService by lazy { EventsService(this) }
    val reportService by lazy { ReportService(this) }
    val levelResourceService by lazy { LevelResourceService(this) }
    val timerService by lazy { TimerService(this) }
    val peopleService by lazy { PeopleService(this) }
    val subscriptionService by lazy { SubscriptionService(this) }

    /**
     * GETs path from the server, or POSTs body to it; the answer, or null when the server can't be
     * reached or refuses. Call it on the executor.
     */
    fun request(path: String, body: String? = null): String? = try {
        (URL(serverUrl + path).openConnection() as HttpURLConnection).run {
            // 10 s to connect and 10 s per read; a timeout is an IOException and yields null.
            connectTimeout = 10_000
            readTimeout = 10_000
            // Without a body the method stays GET, HttpURLConnection's default.
            if (body != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes as UTF-8.
                outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request; any status but 200, even another 2xx, gives
            // null.
            if (responseCode == HttpURLConnection.HTTP_OK) inputStream.bufferedReader().use { it.readText() } else null
        }
    } catch (e: IOException) {
        Logger.error("The request [$path] failed", e)
        null
    }
}
