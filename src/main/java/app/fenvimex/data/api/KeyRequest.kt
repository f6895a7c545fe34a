/*
 * Request body holding a single code string, serialized under the field name code.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class KeyRequest(val code: String)
