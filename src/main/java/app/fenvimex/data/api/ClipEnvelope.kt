/*
 * Wraps one optional clip; a missing clip key decodes as null.
 */
package app.fenvimex.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClipEnvelope(
    val clip: ClipInfo? = null,
)
