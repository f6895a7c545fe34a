package app.fenvimex.ui

import kotlinx.serialization.Serializable

/**
 * Voice clip of one owner's alarm: its grantId, who it is from
 * ([ownerName]) and when it rings ([time] and [weekdays]).
 */
@Serializable
data class ClipRoute(
    val grantId: Long,
    val ownerName: String,
    val time: String,
    val weekdays: Int,
)
