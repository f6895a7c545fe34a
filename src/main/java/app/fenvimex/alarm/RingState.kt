/*
 * An immutable value holding an index, a total and an optional person.
 */
package app.fenvimex.alarm

data class RingState(
    val index: Int,
    val total: Int,
    val person: String?,
)
