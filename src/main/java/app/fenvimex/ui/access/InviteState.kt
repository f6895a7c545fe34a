package app.fenvimex.ui.access

import app.fenvimex.data.api.Invitation

/** State of the invite flow: the created invitation, whether one is in progress, and any error. */
data class InviteState(
    val invitation: Invitation? = null,
    val inviting: Boolean = false,
    val error: String? = null,
)
