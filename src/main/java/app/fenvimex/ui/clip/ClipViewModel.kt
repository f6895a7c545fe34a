/*
 * Keeps one screen's state in a StateFlow and changes it along three paths. At creation it loads
 * the clip the server already holds for grantId. MediaRecorder records a draft into the cache. Api
 * uploads or deletes the clip. The recorder and its output file sit in two private fields that
 * startRecording sets together and stopRecording clears together. After a good stop the file
 * belongs to the state's draft, which is deleted when a new take starts, when it is discarded or
 * after a successful upload. Every server call goes through launchReporting, which turns a failure
 * into the error text and clears loading.
 */
package app.fenvimex.ui.clip

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ApiError
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Запись голоса для чужого будильника: то, что уже лежит на сервере, черновик на телефоне,
 * запись с микрофона, отправка и удаление.
 */
class ClipViewModel(application: Application, private val grantId: Long) : AndroidViewModel(application) {

    private companion object {
        /** The screen promises "до минуты". */
        const val MAX_MILLIS = 60_000
    }

    /**
     * The only writable copy of the screen's state; every change goes through update, so each
     * write applies to the latest value.
     */
    private val mutableState = MutableStateFlow(ClipScreenState())
    val state: StateFlow<ClipScreenState> = mutableState.asStateFlow()

    /**
     * Non-null only between a successful start and its stop. startRecording treats it as the
     * already-recording guard, and stopRecording treats it as the nothing-to-stop guard.
     */
    private var recorder: MediaRecorder? = null
    /**
     * The file the active recorder writes to. A good stop hands it to a ClipDraft, and onCleared
     * deletes it if the screen goes away during a take.
     */
    private var recording: File? = null

    /**
     * Loads the clip already on the server for this grant; launchReporting sets loading to false
     * when the call ends, whether it succeeded or not.
     */
    init {
        launchReporting {
            val clip = Api.get(getApplication()).myClip(grantId).clip
            mutableState.update { it.copy(serverClip = clip) }
        }
    }

    /** Records AAC in MPEG-4 into the cache; stops by itself after a minute. */
    fun startRecording() {
        // A second tap during a take is ignored rather than opening a second recorder on another
        // file.
        if (recorder != null) return
        val app: Application = getApplication()
        // The time in the name gives each take its own file, so the previous draft can still be
        // deleted after the new take has started.
        val file = File(app.cacheDir, "clip-$grantId-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(app) else MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // The recorder stops capturing at MAX_MILLIS itself and reports it to the info
            // listener below, which ends the take the same way a tap on stop does.
            next.setMaxDuration(MAX_MILLIS)
            next.setOutputFile(file.path)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording()
            }
            // MediaRecorder throws if its setters come out of order, so source, format, encoder
            // and output file are set before prepare and start.
            next.prepare()
            next.start()
        } catch (e: Exception) {
            // A failed setup frees the native recorder, sets the error and returns, leaving both
            // fields and any existing draft untouched.
            next.release()
            mutableState.update { it.copy(error = "Не получилось включить микрофон") }
            return
        }
        recorder = next
        recording = file
        // The previous draft is dropped only now, once the new take is really running.
        mutableState.value.draft?.file?.delete()
        mutableState.update {
            // elapsedRealtime is used rather than wall time, so a clock change during the take
            // does not skew the length worked out in stopRecording.
            it.copy(recording = true, recordingStartedAt = SystemClock.elapsedRealtime(), draft = null, error = null)
        }
    }

    fun stopRecording() {
        val active = recorder ?: return
        val file = recording ?: return
        // Both fields are cleared first, so a second call, from the max-duration listener or a
        // tap, finds nothing to stop.
        recorder = null
        recording = null
        // The length is capped at the limit. For example, a start at 10_000 and a stop at 75_000
        // give 65_000, which is cut to 60_000.
        val length = (SystemClock.elapsedRealtime() - mutableState.value.recordingStartedAt).coerceAtMost(MAX_MILLIS.toLong())
        // stop() throws when nothing usable was recorded, e.g. a tap straight after the start.
        val saved = runCatching { active.stop() }.isSuccess
        active.release()
        // A failed stop leaves an unusable file, so it is deleted and no draft is made.
        if (!saved) file.delete()
        mutableState.update {
            it.copy(
                recording = false,
                draft = if (saved) ClipDraft(file, length) else null,
                error = if (saved) null else "Запись получилась слишком короткой — попробуйте ещё раз",
            )
        }
    }

    fun discardDraft() {
        // The file is deleted while the state still refers to it, and only then is the draft
        // cleared.
        mutableState.value.draft?.file?.delete()
        mutableState.update { it.copy(draft = null) }
    }

    /** Sends the draft as a voice clip; the draft is removed once the server holds the clip. */
    fun upload() {
        val draft = mutableState.value.draft ?: return
        // With no draft, or with an upload already running, the call does nothing, so a double tap
        // sends the clip once.
        if (mutableState.value.uploading) return
        // uploading is set before the coroutine starts, so the guard above sees it at once.
        mutableState.update { it.copy(uploading = true, error = null) }
        launchReporting {
            try {
                // The file goes as a multipart part named file with type audio/mp4, matching the
                // MPEG-4 container that startRecording writes.
                val file = MultipartBody.Part.createFormData(
                    "file", draft.file.name, draft.file.asRequestBody("audio/mp4".toMediaType()),
                )
                val clip = Api.get(getApplication()).uploadClip(grantId, "voice".toRequestBody(), file).clip
                // The local file is deleted only after the server has returned the clip. A failure
                // throws past here, keeping the draft for another try.
                draft.file.delete()
                mutableState.update { it.copy(serverClip = clip, draft = null) }
            } finally {
                // Runs even on failure or cancellation, so the uploading guard never stays set.
                mutableState.update { it.copy(uploading = false) }
            }
        }
    }

    fun deleteServerClip() {
        launchReporting {
            val response = Api.get(getApplication()).deleteClip(grantId)
            // deleteClip returns a Response rather than throwing. A non-2xx status is therefore
            // raised as HttpException here to reach the error path, and serverClip keeps its
            // value.
            if (!response.isSuccessful) throw HttpException(response)
            mutableState.update { it.copy(serverClip = null) }
        }
    }

    override fun onCleared() {
        // A take still running is released without stop, and its file is deleted.
        recorder?.release()
        recording?.delete()
    }

    /** Runs a server call; a failure becomes the screen's error, and loading ends either way. */
    private fun launchReporting(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error.
                throw e
            } catch (e: Exception) {
                // ApiError.message turns the exception into the sentence shown on screen.
                mutableState.update { it.copy(error = ApiError.message(e)) }
            } finally {
                mutableState.update { it.copy(loading = false) }
            }
        }
    }
}
