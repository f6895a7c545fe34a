/*
 * Serializable account record that maps snake_case JSON keys onto camelCase Kotlin properties.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The access fields may be absent from input: the dates then decode as null and the flags as
 * false, and the dates stay raw strings.
 */
@Serializable
data class Account(
    val id: Long,
    val name: String,
    val email: String,
    @SerialName("trial_ends_at") val trialEndsAt: String? = null,
    @SerialName("has_access") val hasAccess: Boolean = false,
    @SerialName("access_until") val accessUntil: String? = null,
    @SerialName("lifetime_access") val lifetimeAccess: Boolean = false,
)
