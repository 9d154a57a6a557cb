/*
 * Fetches configs and backend ids and resets the ids; implemented by ConfigService.
 */
package com.devtodev.analytics.internal.services

interface IConfigService {
    fun receiveSdkConfig()
    fun receiveABConfig()
    fun receiveUserBackendIds()
    fun setOnSdkBackendIdentifierUpdate(listener: ((Long) -> Unit)?)
    fun resetUserBackendIds()
}
