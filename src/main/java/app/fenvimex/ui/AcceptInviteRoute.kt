package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Accepting the invitation with the given [code]. */
@Serializable data class AcceptInviteRoute(val code: String)
