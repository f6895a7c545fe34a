/*
 * Wraps a response's people list so kotlinx.serialization can decode it as one object.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PeopleResponse(
    val people: List<Person>,
)
