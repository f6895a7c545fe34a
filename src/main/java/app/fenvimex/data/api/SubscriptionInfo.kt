/*
 * Describes the subscription plans and checkout settings; any field missing from the JSON decodes
 * to RUB, two seats or "/subscription".
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInfo(
    val plans: List<Plan> = emptyList(),
    val currency: String = "RUB",
    @SerialName("seats_per_key") val seatsPerKey: Int = 2,
    @SerialName("checkout_path") val checkoutPath: String = "/subscription",
)
