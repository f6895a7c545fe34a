package app.fenvimex.ui

import kotlinx.serialization.Serializable

/** Home screen route. */
@Serializable data object HomeRoute
