/*
 * Serializable data record holding only a single Long id.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable data class PersonChoice(val id: Long)
