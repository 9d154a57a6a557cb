/*
 * Requests run one at a time on the factory's single executor, so a slow request holds back the
 * ones queued after it.
 */
package com.devtodev.analytics.internal.services

import android.os.Handler
import android.os.Looper
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.validator.Validator
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Fetches the SDK config, the A/B config and the active user's backend id; each answer is applied
 * on the main looper.
 */
class ConfigService(private val factory: ServicesFactory) : IConfigService {
    var sdkConfig = JSONObject()
        private set
    var abConfig = JSONObject()
        private set
    private var backendIdListener: ((Long) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    private fun fetch(path: String, apply: (JSONObject) -> Unit) {
        factory.executor.execute {
            // A null answer, from a failed or refused request, posts nothing, so the previous
            // value stays in place.
            factory.request(path)?.let { answer -> main.post { apply(JSONObject(answer)) } }
        }
    }

    override fun receiveSdkConfig() = fetch("/config") { config ->
        sdkConfig = config
        val excluded = config.optJSONArray("excluded")
        // A missing "excluded" array gives an empty set; for example, ["ce","rp"] becomes
        // {"ce","rp"}, replacing the whole previous set.
        Validator.excludedCodes = (0 until (excluded?.length() ?: 0)).map { excluded!!.getString(it) }.toSet()
    }

    override fun receiveABConfig() = fetch("/ab") { abConfig = it }

    override fun receiveUserBackendIds() {
        val userService = factory.userService
        // The user is captured now, so the id is stored on this user even if another user becomes
        // active before the answer arrives.
        val user = userService.activeUser
        val deviceId = URLEncoder.encode(factory.projectService.getDeviceIdentifiers().deviceIdentifier, "UTF-8")
        // The default user's null userId is sent as an empty value.
        fetch("/backend?deviceId=$deviceId&userId=${URLEncoder.encode(user.userId ?: "", "UTF-8")}") {
            user.backendId = it.getLong("id")
            userService.save()
            // The listener runs on the main thread, after the id has been saved.
            backendIdListener?.invoke(user.backendId)
        }
    }

    override fun setOnSdkBackendIdentifierUpdate(listener: ((Long) -> Unit)?) {
        backendIdListener = listener
    }

    override fun resetUserBackendIds() {
        // Runs on the caller's thread, unlike the fetches.
        factory.userService.getAllUsers().forEach { it.backendId = 0 }
        factory.userService.save()
    }
}
