package app.fenvimex.data.session

import android.content.Context

import app.fenvimex.data.api.Account
import app.fenvimex.data.api.Api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The signed-in session: the token plus the account it belongs to, held in SharedPreferences and
 * exposed as a [StateFlow] so the UI follows sign-in and sign-out.
 */
object SessionStore {
    private const val PREFS = "session"
    private const val TOKEN = "token"
    private const val ACCOUNT = "account"

    private val mutableAccount = MutableStateFlow<Account?>(null)

    /** The signed-in account, or null when signed out. */
    val account: StateFlow<Account?> = mutableAccount

    /** Reads the saved account into [account]; a record that cannot be decoded counts as signed out. */
    fun load(context: Context) {
        // A record that fails to decode leaves the account null, as if signed out; the stored
        // token is not touched here.
        mutableAccount.value = prefs(context).getString(ACCOUNT, null)?.let { stored ->
            runCatching { Api.json.decodeFromString<Account>(stored) }.getOrNull()
        }
    }

    /** The token to attach to API calls, or null when signed out. */
    fun token(context: Context): String? = prefs(context).getString(TOKEN, null)

    /** Persists a fresh session after sign-in. */
    fun save(context: Context, token: String, account: Account) {
        prefs(context).edit()
            .putString(TOKEN, token)
            .putString(ACCOUNT, Api.json.encodeToString(account))
            .apply()
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so token() read right after this sees the new value.
        mutableAccount.value = account
    }

    /** Replaces the stored account, keeping the current token. */
    fun updateAccount(context: Context, account: Account) {
        prefs(context).edit().putString(ACCOUNT, Api.json.encodeToString(account)).apply()
        mutableAccount.value = account
    }

    /** Forgets the session. */
    fun clear(context: Context) {
        // One edit drops both the token and the account together.
        prefs(context).edit().clear().apply()
        mutableAccount.value = null
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
