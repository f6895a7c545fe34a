/*
 * Serializable data record with code, title and integer price; days may be omitted from input and
 * then defaults to null.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable data class Plan(
    val code: String,
    val title: String,
    val price: Int,
    val days: Int? = null,
)
