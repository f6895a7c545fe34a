/*
 * Checks how ApiError.message turns failures into screen text. A 422 yields the field's error
 * rather than the top-level message. A 403 yields the server's message. A 500 with a non-JSON body
 * falls back to the general text. An IOException gets its own no-connection sentence.
 */
package app.fenvimex

import app.fenvimex.data.api.ApiError
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorTest {
    /**
     * Builds the HttpException Retrofit throws for a non-2xx reply, with a JSON-typed body.
     */
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun eachFailureGetsItsSentence() {
        // The sentence for an IllegalStateException serves as the general text the other cases are
        // compared with.
        val general = ApiError.message(IllegalStateException())
        assertEquals(
            "Пароль должен быть не короче 8 символов",
            ApiError.message(http(422, """{"message":"x","errors":{"password":["Пароль должен быть не короче 8 символов"]}}""")),
        )
        assertEquals("Нужна подписка", ApiError.message(http(403, """{"message":"Нужна подписка"}""")))
        // An unparsable body yields the general text.
        assertEquals(general, ApiError.message(http(500, "<html>oops</html>")))
        assertTrue(ApiError.message(IOException()).startsWith("Нет связи"))
        assertTrue(general != ApiError.message(IOException()))
    }
}
