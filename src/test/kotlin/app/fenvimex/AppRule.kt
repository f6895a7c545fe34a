package app.fenvimex

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.Account
import app.fenvimex.data.api.AlarmBody
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.Invitation
import app.fenvimex.data.api.RegisterRequest
import app.fenvimex.data.api.WakeMeApi
import app.fenvimex.data.session.SessionStore
import app.fenvimex.data.sync.SyncRepository
import app.fenvimex.ui.MainActivity
import app.fenvimex.ui.invite.PendingInvite
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.StandInServer

/**
 * Runs the stand-in server on a free port, points the app's server setting at it and starts
 * androidx.startup as the platform would (Robolectric creates no manifest ContentProviders).
 */
class AppRule : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /** The server's clock runs this far ahead of the real one. */
    var clockShift: Duration = Duration.ZERO
    val server = StandInServer { Instant.now().plus(clockShift) }

    override fun before() {
        // Robolectric keeps process-wide singletons from one test to the next, holding the previous
        // test's Application; a device starts each process afresh.
        for ((type, field) in listOf(
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        server.start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo.metaData.putString("app.fenvimex.API_BASE_URL", server.baseUrl)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.fenvimex.androidx-startup")
    }

    override fun after() {
        // A sync the test started ends on this test's main looper; the next test gets a free sync.
        val sync = SyncRepository::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex
        idleMainLooperUntil(15_000) { !sync.isLocked }
        PendingInvite.consume()
        runCatching { server.stop() }
    }

    /** The server API as the holder of [token] sees it. */
    fun api(token: String?): WakeMeApi {
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder().baseUrl(server.baseUrl).client(http)
            .addConverterFactory(Api.json.asConverterFactory("application/json".toMediaType()))
            .build().create(WakeMeApi::class.java)
    }

    /** A new account on the server; returns its token. */
    fun register(name: String, email: String = "${name.lowercase()}@example.com"): String = runBlocking {
        api(null).register(RegisterRequest(name, email, "password1", "test")).token
    }

    /** Registers [name] and keeps the session on the phone, as after signing in. */
    fun signIn(name: String = "Аня"): String {
        val token = register(name)
        val account: Account = runBlocking { api(token).me().user }
        SessionStore.save(app, token, account)
        return token
    }

    /** [owner], on another phone, has an alarm at [time] and invites to it. */
    fun invitationFrom(owner: String, time: String = "09:15"): Invitation = runBlocking {
        val api = api(register(owner))
        val alarm = api.createAlarm(AlarmBody(time = time, weekdays = Weekdays.WORKDAYS, enabled = true, people = emptyList()))
        api.createInvitation(alarm.data.id)
    }

    /** [name], on another phone, accepts the invitation [code] and records a clip; returns the grant id. */
    fun recordFor(code: String, name: String): Long = runBlocking {
        val api = api(register(name))
        val grant = api.acceptInvitation(code).alarm.grantId
        val file = MultipartBody.Part.createFormData("file", "voice.m4a", ByteArray(64) { it.toByte() }.toRequestBody())
        api.uploadClip(grant, "voice".toRequestBody(), file)
        grant
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper, while other threads work, until [done] holds or [timeoutMillis] pass. */
fun idleMainLooperUntil(timeoutMillis: Long, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Waits for a node with [text] (a part of its text): screens load from the store and the server
 * off the main thread. On a timeout the screen's tree goes to the test's output.
 */
fun ComposeTestRule.await(text: String, timeoutMillis: Long = 10_000) {
    try {
        waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        println(onRoot().printToString())
        throw e
    }
}
