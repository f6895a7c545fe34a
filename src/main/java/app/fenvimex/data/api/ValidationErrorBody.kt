package app.fenvimex.data.api

import kotlinx.serialization.Serializable

/** Validation error body: { message, errors: { field: [msg, ...] } }. */
@Serializable
data class ValidationErrorBody(
    val message: String? = null,
    val errors: Map<String, List<String>> = emptyMap(),
)
