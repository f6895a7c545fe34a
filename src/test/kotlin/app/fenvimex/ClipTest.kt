/*
 * Records, uploads and deletes a voice clip through the UI for an alarm the user was invited to.
 * The shadow below makes the recorder's stop write 2048 bytes to its output file. This lets
 * ClipViewModel's stop succeed, and it gives a known size to check on the server.
 */
package app.fenvimex

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The phone's encoder: what the microphone heard lands in the output file. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // The bytes are written before the parent's stop, so the file already has content when
        // ClipViewModel makes its draft.
        File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        super.stop()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingMediaRecorder::class])
class ClipTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun recordUploadAndDeleteAClipForSomeoneElsesAlarm() {
        val token = appRule.signIn("Аня")
        val invitation = appRule.invitationFrom("Петя")
        // Accepting the invitation from the test side gives the grant id used later to query the
        // server's clip.
        val grant = runBlocking { appRule.api(token).acceptInvitation(invitation.code) }.alarm.grantId
        // Granting the microphone permission up front means nothing stands between the tap and
        // recording.
        shadowOf(appRule.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        appRule.launch()
        compose.await("Записать голос")
        compose.onNodeWithText("Записать голос").performClick()
        compose.await("До минуты")

        compose.onNodeWithContentDescription("Записать").performClick()
        // Stopping straight after the start still succeeds under the shadow, so a draft is made.
        compose.onNodeWithContentDescription("Остановить").performClick()
        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.await("Голосовое сообщение")
        // The recording reached the server and plays from its link without a token.
        val link = runBlocking { appRule.api(token).myClip(grant) }.clip!!.downloadUrl!!
        // The server holds exactly the 2048 bytes the shadow wrote.
        assertEquals(2048, runBlocking { appRule.api(null).download(link) }.bytes().size)

        compose.onNodeWithText("Удалить").performClick()
        // The last node with this text is the confirm button in the dialog, not the screen's own
        // button.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.await("До минуты")
        // After the delete, the server reports no clip for the grant.
        assertNull(runBlocking { appRule.api(token).myClip(grant) }.clip)
    }
}
