/*
 * Serializable singleton route; with no properties, it serializes without any fields.
 */
package app.fenvimex.ui

import kotlinx.serialization.Serializable

@Serializable data object SubscribeRoute
