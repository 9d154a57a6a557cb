/*
 * The kind of payment sendPayment receives: real or subscription.
 */
package analytics.payments

enum class PaymentType {
    Real,
    Subscription
}
