/*
 * Serializable route value whose only field is a Long alarm identifier.
 */
package app.fenvimex.ui

import kotlinx.serialization.Serializable

@Serializable
data class ReplayRoute(val alarmId: Long)
