/*
 * Declares the server's api/ routes as Retrofit suspend functions. They cover auth, key
 * activation, plans, people, alarms, per-grant clips, alarm editing and invitation codes. Calls
 * returning a decoded type throw on a non-2xx status. Calls returning Response<Unit> hand the
 * status back to the caller without a body. Ids fill the {grant} and {alarm} path segments, and
 * invitation codes fill {code}.
 */
package app.fenvimex.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface WakeMeApi {

    // --- auth ---
    @POST("api/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @GET("api/me")
    suspend fun me(): MeResponse

    /**
     * Returns Response<Unit>, so a failed logout status can be checked instead of thrown.
     */
    @POST("api/logout")
    suspend fun logout(): Response<Unit>

    // --- subscription (keys) ---
    @POST("api/keys/activate")
    suspend fun activateKey(@Body body: KeyRequest): MeResponse

    // --- subscription plans + checkout path ---
    @GET("api/subscription")
    suspend fun subscription(): SubscriptionInfo

    // --- people ---
    @GET("api/people")
    suspend fun people(): PeopleResponse

    // --- alarms + per-grant clips ---
    @GET("api/alarms")
    suspend fun alarms(): AlarmsResponse

    /**
     * uploadClip and deleteClip share this path, and only the HTTP method tells read, upload and
     * delete apart.
     */
    @GET("api/grants/{grant}/clip")
    suspend fun myClip(@Path("grant") grantId: Long): ClipEnvelope

    /**
     * kind is sent as a text part named "kind", and file is a prebuilt part that carries its own
     * name and filename.
     */
    @Multipart
    @POST("api/grants/{grant}/clip")
    suspend fun uploadClip(
        @Path("grant") grantId: Long,
        @Part("kind") kind: RequestBody,
        @Part file: MultipartBody.Part,
    ): ClipEnvelope

    @DELETE("api/grants/{grant}/clip")
    suspend fun deleteClip(@Path("grant") grantId: Long): Response<Unit>

    @DELETE("api/grants/{grant}")
    suspend fun deleteGrant(@Path("grant") grantId: Long): Response<Unit>

    @GET("api/alarms/{alarm}/playlist")
    suspend fun playlist(@Path("alarm") alarmId: Long): Playlist

    // --- own alarms + invitations ---
    @POST("api/alarms")
    suspend fun createAlarm(@Body body: AlarmBody): DataEnvelope<OwnAlarm>

    /**
     * Sends the same AlarmBody as createAlarm with PATCH to an existing alarm's id.
     */
    @PATCH("api/alarms/{alarm}")
    suspend fun updateAlarm(@Path("alarm") alarmId: Long, @Body body: AlarmBody): DataEnvelope<OwnAlarm>

    @DELETE("api/alarms/{alarm}")
    suspend fun deleteAlarm(@Path("alarm") alarmId: Long): Response<Unit>

    @POST("api/alarms/{alarm}/invitations")
    suspend fun createInvitation(@Path("alarm") alarmId: Long): Invitation

    @GET("api/invitations/{code}")
    suspend fun invitation(@Path("code") code: String): Invitation

    /**
     * POST accepts the code. invitation(code) only reads it, and createInvitation issues new codes
     * for an alarm.
     */
    @POST("api/invitations/{code}/accept")
    suspend fun acceptInvitation(@Path("code") code: String): AcceptResponse

    /** Streams the response body of the given relative URL. */
    @Streaming
    @GET
    suspend fun download(@Url relativeUrl: String): ResponseBody
}
