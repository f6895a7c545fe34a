/*
 * Immutable screen state for fetching an invitation by code, then accepting it.
 */
package app.fenvimex.ui.invite

import app.fenvimex.data.api.Invitation

data class AcceptInviteState(
    val loading: Boolean = true,
    val invitation: Invitation? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
