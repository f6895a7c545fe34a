/*
 * Serializable value pairing a Long id with a name string.
 */
package app.fenvimex.data.alarms

import kotlinx.serialization.Serializable

@Serializable
data class LocalPerson(val id: Long, val name: String)
