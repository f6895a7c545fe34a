/*
 * Serializable record pairing a Long id with a name; both required.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AlarmPerson(val id: Long, val name: String)
