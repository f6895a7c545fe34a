package app.fenvimex.data.api

import java.io.IOException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

/** Ошибка запроса — одной фразой для человека. */
object ApiError {
    private const val OFFLINE = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
    private const val GENERAL = "Что-то пошло не так. Попробуйте ещё раз."

    fun message(error: Throwable): String = when (error) {
        is HttpException -> serverMessage(error) ?: GENERAL
        is IOException -> OFFLINE
        else -> GENERAL
    }

    /** The first field message of a validation error body, else its message. */
    private fun serverMessage(error: HttpException): String? = runCatching {
        val body = Api.json.decodeFromString<ValidationErrorBody>(error.response()!!.errorBody()!!.string())
        body.errors.values.flatten().firstOrNull() ?: body.message
    }.getOrNull()
}
