/*
 * Serializable alarm payload whose uuid becomes null when absent from decoded input.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AlarmBody(
    val uuid: String? = null,
    val time: String,
    val weekdays: Int,
    val enabled: Boolean,
    val people: List<PersonChoice>
)
