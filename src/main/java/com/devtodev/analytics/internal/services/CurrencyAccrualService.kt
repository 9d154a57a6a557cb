/*
 * Stores each currency accrual as a JSON record through UserRecordsService under the name
 * "currencyAccruals", and sums a user's records per currency and source for one accrual type.
 */
package com.devtodev.analytics.internal.services

import analytics.resources.CurrencyAccrualRecord
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import org.json.JSONObject

/**
 * Currency accruals not yet sent in a resource event.
 */
class CurrencyAccrualService(factory: ServicesFactory) : UserRecordsService(factory, "currencyAccruals") {
    val isContainsCurrencyAccrual get() = recordsOf().isNotEmpty()

    /**
     * Only type, currency, amount, source and createdTime are kept; the record's id and userId are
     * not written.
     */
    fun addCurrencyAccrual(record: CurrencyAccrualRecord) = add(JSONObject().apply {
        put("type", record.accrualType.value)
        put("currency", record.currencyName)
        put("amount", record.amount)
        put("source", record.source)
        put("createdTime", record.createdTime)
    })

    /** Amounts per currency, per source, of the given user or, for null, the active one. */
    fun boughtResources(user: User?) = amounts(user, DTDAccrualType.Bought)

    fun earnedResources(user: User?) = amounts(user, DTDAccrualType.Earned)

    private fun amounts(user: User?, type: DTDAccrualType): Map<String, Map<String, Long>> {
        val result = mutableMapOf<String, MutableMap<String, Long>>()
        recordsOf(user ?: factory.userService.activeUser).filter { it.getInt("type") == type.value }.forEach {
            // For example, bought records gold/shop 5, gold/shop 3 and gold/quest 2 give {gold:
            // {shop: 8, quest: 2}}, and earned records are skipped.
            result.getOrPut(it.getString("currency")) { mutableMapOf() }.merge(it.getString("source"), it.getLong("amount"), Long::plus)
        }
        return result
    }

    /**
     * Null when the user has no records, through maxOfOrNull.
     */
    fun getLastCreatedTime(user: User): Long? = recordsOf(user).maxOfOrNull { it.getLong("createdTime") }
}
