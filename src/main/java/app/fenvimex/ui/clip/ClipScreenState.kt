/*
 * Immutable clip screen snapshot; it starts loading, with no server clip, draft or error.
 */
package app.fenvimex.ui.clip

import app.fenvimex.data.api.ClipInfo

data class ClipScreenState(
    val loading: Boolean = true,
    val serverClip: ClipInfo? = null,
    val draft: ClipDraft? = null,
    val recording: Boolean = false,
    val recordingStartedAt: Long = 0L,
    val uploading: Boolean = false,
    val error: String? = null,
)
