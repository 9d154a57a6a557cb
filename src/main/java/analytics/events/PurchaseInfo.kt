package analytics.events

import event.PaymentBaseEvent

/**
 * A real or subscription payment.
 */
internal interface PurchaseInfo : PaymentBaseEvent
