package app.fenvimex.ui.invite

import android.content.Intent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Код приглашения из ссылки `wakeme://invite/CODE`, ожидающий экрана принятия.
 */
object PendingInvite {
    private val mutableCode = MutableStateFlow<String?>(null)

    /** Код приглашения, ожидающий показа экрана принятия; null — когда показывать нечего. */
    val code: StateFlow<String?> = mutableCode

    /** Вытащить код из приглашательной ссылки `wakeme://invite/CODE`, если она та самая. */
    fun offer(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "wakeme" || data.host != "invite") return
        // Only the first path segment is read, normalized so " abc" becomes "ABC".
        val found = data.pathSegments.firstOrNull()?.trim()?.uppercase()
        // A link without a code leaves any earlier pending code in place.
        if (!found.isNullOrEmpty()) mutableCode.value = found
    }

    /** Сбросить ожидающий код. */
    fun consume() {
        mutableCode.value = null
    }
}
