package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Manually entering a code. */
@Serializable data object EnterCodeRoute
