/*
 * Serializable pair of lists whose defaults let a record missing either field still decode.
 */
package app.fenvimex.data.sync

import app.fenvimex.data.api.Person
import app.fenvimex.data.api.SharedAlarm

import kotlinx.serialization.Serializable

@Serializable
data class OwnerSnapshot(
    val shared: List<SharedAlarm> = emptyList(),
    val people: List<Person> = emptyList(),
)
