package app.fenvimex.data.rings

import android.content.Context

import app.fenvimex.data.DeviceStorage
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.api.Api

import java.io.File

import kotlinx.serialization.builtins.ListSerializer

/**
 * Keeps the most recent rings together with copies of their clips, so the
 * clips stay playable independently of the alarm's own clip files.
 */
object RingHistory {
    private const val PREFS = "rings"
    private const val RINGS = "rings"
    private const val CLIPS = "clips"
    /**
     * Only the 20 rings with the latest firedAt are kept; older ones are dropped.
     */
    private const val KEEP = 20

    private val serializer = ListSerializer(Ring.serializer())

    @Synchronized
    fun all(context: Context): List<Ring> {
        val raw = DeviceStorage.prefs(context, PREFS).getString(RINGS, null) ?: return emptyList()
        // Unreadable JSON yields an empty history, which the next add overwrites.
        return runCatching { Api.json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    /**
     * Null when this alarm has no recorded ring.
     */
    fun latestFor(context: Context, alarmId: Long): Ring? =
        all(context).filter { it.alarmId == alarmId }.maxByOrNull { it.firedAt }

    /** Where a stored clip lives, falling back to the ring's own directory. */
    fun file(context: Context, ring: Ring, clip: LocalClip): File {
        val kept = File(clipsDir(context), clip.fileName)
        // A clip in the shared clips directory wins over the per-ring directory.
        if (kept.isFile) return kept
        return File(ringDir(context, ring.firedAt), clip.fileName)
    }

    /**
     * Copies the clips into the history and records the ring. Clips whose
     * files are missing or can't be copied are left out.
     */
    @Synchronized
    fun add(context: Context, alarmId: Long, firedAt: Long, clips: List<LocalClip>) {
        val dir = clipsDir(context)
        val kept = clips.filter { clip ->
            val target = File(dir, clip.fileName)
            // A copy left by an earlier ring with the same file name is reused instead of copied
            // again.
            if (target.isFile) return@filter true
            val source = ClipFiles.file(context, alarmId, clip.fileName)
            source.isFile && runCatching { source.copyTo(target) }.isSuccess
        }

        val updated = (all(context) + Ring(alarmId, firedAt, kept))
            .sortedByDescending { it.firedAt }
        val trimmed = updated.take(KEEP)
        // Written synchronously, before any old files are deleted.
        DeviceStorage.prefs(context, PREFS).edit()
            .putString(RINGS, Api.json.encodeToString(serializer, trimmed))
            .commit()

        // Ring directories of rings pushed past KEEP are removed only after the trimmed list is
        // committed.
        for (old in updated.drop(KEEP)) ringDir(context, old.firedAt).deleteRecursively()

        // Deletes kept clips that no remaining ring refers to.
        val referenced = trimmed.flatMap { it.clips }.map { it.fileName }.toSet()
        // Clips are shared by file name, so a file is deleted only when none of the kept rings
        // lists it.
        dir.listFiles()?.forEach { if (it.name !in referenced) it.delete() }
    }

    @Synchronized
    fun clear(context: Context) {
        DeviceStorage.prefs(context, PREFS).edit().clear().commit()
        File(DeviceStorage.filesDir(context), ROOT).deleteRecursively()
    }

    private fun clipsDir(context: Context): File =
        File(DeviceStorage.filesDir(context), "$ROOT/$CLIPS").apply { mkdirs() }

    private fun ringDir(context: Context, firedAt: Long): File =
        File(DeviceStorage.filesDir(context), "$ROOT/$firedAt")

    private const val ROOT = "rings"
}
