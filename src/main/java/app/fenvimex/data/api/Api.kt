package app.fenvimex.data.api

import android.content.Context
import android.content.pm.PackageManager
import app.fenvimex.data.session.SessionStore
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The server connection. Its base URL is the manifest setting [BASE_URL_KEY], which ships pointing
 * at the stand-in server on this machine.
 */
object Api {
    private const val BASE_URL_KEY = "app.fenvimex.API_BASE_URL"

    /** The app's one Json: unknown keys are ignored and default values are not encoded. */
    val json = Json { ignoreUnknownKeys = true }

    private val client by lazy { OkHttpClient() }

    /** The base URL read by the latest [get]; [absolute] resolves against it. */
    @Volatile
    private var baseUrl: HttpUrl? = null

    /** The API, sending the stored session's bearer token when there is one. */
    fun get(context: Context): WakeMeApi {
        val app = context.applicationContext
        val base = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString(BASE_URL_KEY)!!.toHttpUrl().also { baseUrl = it }
        val http = client.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("Accept", "application/json")
            SessionStore.token(app)?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(WakeMeApi::class.java)
    }

    /** [path] (a server path or a full URL) as a full URL on the server. */
    fun absolute(path: String): String = baseUrl!!.resolve(path).toString()
}
