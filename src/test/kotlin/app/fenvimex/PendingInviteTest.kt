package app.fenvimex

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.ui.invite.PendingInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PendingInviteTest {
    /**
     * A null link gives a view intent with no data at all.
     */
    private fun open(link: String?) = PendingInvite.offer(Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)))

    @Test
    fun onlyAWakemeInviteLinkWithACodeIsKept() {
        // PendingInvite is shared across tests, so any code left behind is cleared first.
        PendingInvite.consume()
        // None of these three sets a code: the first has the wrong scheme, the second the wrong
        // host, and the third has no data.
        open("https://example.com/invite/AB12CD34")
        open("wakeme://other/AB12CD34")
        open(null)
        assertNull(PendingInvite.code.value)
        // A lowercase code is stored uppercased, as the next assertion shows.
        open("wakeme://invite/ab12cd34")
        assertEquals("AB12CD34", PendingInvite.code.value)
        // A link without a code leaves the earlier one waiting.
        open("wakeme://invite/")
        assertEquals("AB12CD34", PendingInvite.code.value)
        PendingInvite.consume()
        assertNull(PendingInvite.code.value)
    }
}
