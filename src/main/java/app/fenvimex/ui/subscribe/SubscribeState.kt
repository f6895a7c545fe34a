/*
 * Immutable subscribe-screen state: plans and checkout path, plus the activation code with its
 * progress, success and error flags.
 */
package app.fenvimex.ui.subscribe

import app.fenvimex.data.api.Plan

data class SubscribeState(
  val plans: List<Plan> = emptyList(),
  val seatsPerKey: Int = 2,
  val checkoutPath: String = "/subscription",
  /** The paste-code field. */
  val code: String = "",
  val activating: Boolean = false,
  val activated: Boolean = false,
  val error: String? = null,
)
