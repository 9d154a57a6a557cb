package analytics.resources

import com.devtodev.analytics.external.analytics.DTDAccrualType

/**
 * A currency accrual not yet sent; -1 is an id not yet given.
 */
class CurrencyAccrualRecord(
    val id: Long,
    val userId: Long,
    val accrualType: DTDAccrualType,
    val currencyName: String,
    val amount: Long,
    val source: String,
    val createdTime: Long
)
