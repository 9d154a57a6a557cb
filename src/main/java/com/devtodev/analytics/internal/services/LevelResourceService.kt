/*
 * Stores resource records for the active user through UserRecordsService's persisted list and
 * totals them by type. addLevelResource writes one record. Each total property filters that user's
 * records to one type and adds their amounts per resource name.
 */
package com.devtodev.analytics.internal.services

import analytics.resources.ResourceRecord
import analytics.resources.ResourceType
import com.devtodev.analytics.internal.core.ServicesFactory
import event.ResourceBalance
import org.json.JSONObject

/**
 * Resources earned, bought and spent on the active user's current level.
 */
class LevelResourceService(factory: ServicesFactory) : UserRecordsService(factory, "levelResources") {
    val spentResources get() = sum(ResourceType.Spent)
    val earnedResources get() = sum(ResourceType.Earned)
    val boughtResources get() = sum(ResourceType.Bought)

    fun addLevelResource(record: ResourceRecord) = add(JSONObject().apply {
        put("type", record.type.value)
        put("name", record.name)
        put("amount", record.amount)
    })

    /**
     * For example, gold 3 and gold 4 of one type give ResourceBalance(mapOf("gold" to 7)). With no
     * records of that type the map is empty.
     */
    private fun sum(type: ResourceType) = ResourceBalance(
        recordsOf().filter { it.getInt("type") == type.value }
            .groupBy({ it.getString("name") }, { it.getLong("amount") }).mapValues { it.value.sum() }
    )
}
