/*
 * Serializable data record pairing a Long id with a String name.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable data class Person(val id: Long, val name: String)
