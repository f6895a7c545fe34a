/*
 * Wraps a payload of any serializable type under one data field.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DataEnvelope<T>(val data: T)
