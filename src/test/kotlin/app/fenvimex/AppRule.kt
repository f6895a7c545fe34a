package app.fenvimex

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.fenvimex.data.api.Account
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.RegisterRequest
import app.fenvimex.data.api.WakeMeApi
import app.fenvimex.data.session.SessionStore
import app.fenvimex.ui.MainActivity
import app.fenvimex.ui.invite.PendingInvite
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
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
        server.start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo.metaData.putString("app.fenvimex.API_BASE_URL", server.baseUrl)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.fenvimex.androidx-startup")
    }

    override fun after() {
        PendingInvite.consume()
        server.stop()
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

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}
