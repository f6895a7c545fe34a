// Stand-in for the app's REST backend, which can't be had: it lets the app run and be tested on
// this machine. It keeps everything in memory and listens on the loopback interface only. It
// answers the endpoints of WakeMeApi that the app calls, in the JSON shapes of data/api. The key
// activation endpoint stands in for a licence server and refuses every key.
package stubs

import app.fenvimex.data.api.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * Requests reach handle, which calls route to split the path into segments, match the method and
 * pattern, and pass the decoded JSON body to a handler; a handler that throws Failure gets a JSON
 * error reply, carrying field errors when the status is 422, and any other exception becomes a
 * 500. All handlers share the maps of accounts, tokens, alarms, grants and invitations, plus the
 * id counters that number new rows. A client registers or logs in for a bearer token, then creates
 * alarms; accepting an invitation links the owner and the invitee and gives the invitee a grant on
 * that alarm, and clips uploaded against a grant are fetched from /files/ by their secret. The
 * clock passed to the constructor decides trial and invitation expiry, and requests are answered
 * only once start has been called.
 */
class StandInServer(port: Int = 0, private val clock: () -> Instant = Instant::now) {

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            // null means the default executor: one thread handles every request, so the state
            // below is only ever touched from that thread and needs no locking.
            executor = null
            createContext("/") { exchange -> handle(exchange) }
        }

    val port: Int get() = server.address.port

    val baseUrl: String
        get() = server.address.address.let { address ->
            val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
            "http://$host:$port/"
        }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    // --- state ---

    private class AccountRow(
        val id: Long, val name: String, val email: String, val password: String, val trialEndsAt: Instant,
    ) {
        val connections = linkedSetOf<Long>()
    }

    private class AlarmRow(
        val id: Long, val ownerId: Long, val uuid: String, var time: String, var weekdays: Int, var enabled: Boolean,
        var people: List<Long> = emptyList(), var updatedAt: Instant,
    )

    private class GrantRow(val id: Long, val alarmId: Long, val granteeId: Long, var clip: ClipRow? = null)

    private class ClipRow(
        val id: Long, val kind: ClipKind, val version: Long, val originalName: String?,
        val bytes: ByteArray, val secret: String, val updatedAt: Instant,
    )

    private class InvitationRow(
        val code: String, val alarmId: Long, val expiresAt: Instant, var acceptedBy: Long? = null,
    )

    private val accounts = linkedMapOf<Long, AccountRow>()
    private val tokens = mutableMapOf<String, Long>()
    private val alarms = linkedMapOf<Long, AlarmRow>()
    private val grants = linkedMapOf<Long, GrantRow>()
    private val invitations = mutableMapOf<String, InvitationRow>()
    private var accountSeq = 0L
    private var alarmSeq = 0L
    private var grantSeq = 0L
    private var clipSeq = 0L
    private val random = SecureRandom()

    // --- plumbing ---

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String = JSON_TYPE)

    /** Thrown by any handler to answer with an error; [errors] makes it a validation failure. */
    private class Failure(val status: Int, message: String, val errors: Map<String, List<String>> = emptyMap()) :
        Exception(message)

    private fun invalid(errors: Map<String, List<String>>) =
        Failure(422, errors.values.first().first(), errors)

    private fun invalid(field: String, message: String) = invalid(mapOf(field to listOf(message)))

    private fun notFound(message: String = "Не найдено") = Failure(404, message)

    private inline fun <reified T> ok(value: T, status: Int = 200) =
        Reply(status, json.encodeToString(value).toByteArray())

    private inline fun <reified T> HttpExchange.read(): T = try {
        json.decodeFromString<T>(requestBody.readBytes().decodeToString())
    } catch (e: IllegalArgumentException) {
        throw invalid("body", "Некорректный запрос")
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (failure: Failure) {
            val message = failure.message.orEmpty()
            val body = if (failure.status == 422) {
                json.encodeToString(ValidationErrorBody(message, failure.errors))
            } else {
                buildJsonObject { put("message", message) }.toString()
            }
            Reply(failure.status, body.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, buildJsonObject { put("message", "Ошибка сервера") }.toString().toByteArray())
        }
        try {
            val body = reply.body
            if (body == null || body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.responseHeaders.set("Content-Type", reply.type)
                exchange.sendResponseHeaders(reply.status, body.size.toLong())
                exchange.responseBody.write(body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val segments = exchange.requestURI.path.trim('/').split('/')
        if (method == "GET" && segments.size == 2 && segments[0] == "files") return file(segments[1])
        if (segments.first() != "api") throw notFound()
        val p = segments.drop(1)
        fun matches(verb: String, vararg pattern: String) = method == verb && pattern.size == p.size &&
            pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        fun id(segment: String) = segment.toLongOrNull() ?: throw notFound()
        // Resolved only by the routes that use it, so an unknown path is a 404 even without a token.
        val me by lazy { caller(exchange) }
        return when {
            matches("POST", "register") -> register(exchange.read())
            matches("POST", "login") -> login(exchange.read())
            matches("GET", "me") -> ok(MeResponse(me.view()))
            matches("POST", "logout") -> me.let { tokens.remove(bearer(exchange).orEmpty()); Reply(204) }
            matches("GET", "subscription") -> me.let { ok(subscription()) }
            matches("POST", "keys", "activate") -> me.let { activateKey(exchange.read()) }
            matches("GET", "people") -> ok(PeopleResponse(me.connections.map { Person(it, account(it).name) }))
            matches("GET", "alarms") -> ok(AlarmsResponse(
                own = alarms.values.filter { it.ownerId == me.id }.map { it.view() },
                shared = grants.values.filter { it.granteeId == me.id }.map { it.shared() },
            ))
            matches("POST", "alarms") -> createAlarm(me, exchange.read())
            matches("PATCH", "alarms", "*") -> updateAlarm(ownAlarm(me, id(p[1])), exchange.read())
            matches("DELETE", "alarms", "*") -> deleteAlarm(ownAlarm(me, id(p[1])))
            matches("GET", "alarms", "*", "playlist") -> playlist(ownAlarm(me, id(p[1])))
            matches("POST", "alarms", "*", "invitations") -> invite(me, ownAlarm(me, id(p[1])))
            matches("GET", "invitations", "*") -> me.let { ok(invitation(p[1]).view()) }
            matches("POST", "invitations", "*", "accept") -> accept(me, invitation(p[1]))
            matches("GET", "grants", "*", "clip") -> ok(ClipEnvelope(myGrant(me, id(p[1])).clip?.info()))
            matches("POST", "grants", "*", "clip") -> upload(exchange, myGrant(me, id(p[1])))
            matches("DELETE", "grants", "*", "clip") -> myGrant(me, id(p[1])).let { it.clip = null; Reply(204) }
            else -> throw notFound()
        }
    }

    private fun bearer(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        return if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else null
    }

    private fun caller(exchange: HttpExchange): AccountRow =
        bearer(exchange)?.let { tokens[it] }?.let { accounts[it] }
            ?: throw Failure(401, "Войдите в аккаунт заново")

    // --- accounts ---

    private fun register(body: RegisterRequest): Reply {
        val name = body.name.trim()
        val email = body.email.trim()
        val errors = linkedMapOf<String, List<String>>()
        if (name.isEmpty()) errors["name"] = listOf("Укажите имя")
        if ("@" !in email) {
            errors["email"] = listOf("Похоже, в адресе почты ошибка")
        } else if (accounts.values.any { it.email.equals(email, ignoreCase = true) }) {
            errors["email"] = listOf("Этот адрес уже зарегистрирован")
        }
        if (body.password.length < 8) errors["password"] = listOf("Пароль должен быть не короче 8 символов")
        if (errors.isNotEmpty()) throw invalid(errors)
        val account = AccountRow(++accountSeq, name, email, body.password, clock().plus(TRIAL))
        accounts[account.id] = account
        return ok(signIn(account), 201)
    }

    private fun login(body: LoginRequest): Reply {
        val account = accounts.values.firstOrNull { it.email.equals(body.email.trim(), ignoreCase = true) }
        if (account == null || account.password != body.password) {
            throw invalid("email", "Неверная почта или пароль")
        }
        return ok(signIn(account))
    }

    private fun signIn(account: AccountRow): AuthResponse {
        val token = secret()
        tokens[token] = account.id
        return AuthResponse(token, account.view())
    }

    private fun account(id: Long): AccountRow = accounts.getValue(id)

    private fun AccountRow.hasAccess() = clock() < trialEndsAt

    /** Nothing can grant a paid period here (every key is refused), so access is the trial's. */
    private fun AccountRow.view() =
        Account(id, name, email, iso(trialEndsAt), hasAccess(), accessUntil = null, lifetimeAccess = false)

    private fun subscription() = SubscriptionInfo(
        plans = listOf(
            Plan("month", "Месяц", 299, 30), Plan("year", "Год", 1990, 365), Plan("lifetime", "Навсегда", 3990, null),
        ),
        currency = "RUB", seatsPerKey = 2, checkoutPath = "/subscription",
    )

    /** The licence server stand-in: there are no valid keys, so every key is refused. */
    private fun activateKey(body: KeyRequest): Reply {
        if (body.code.isBlank()) throw invalid("code", "Введите ключ")
        throw invalid("code", "Ключ не найден или уже использован")
    }

    // --- alarms ---

    private fun ownAlarm(me: AccountRow, id: Long): AlarmRow =
        alarms[id]?.takeIf { it.ownerId == me.id } ?: throw notFound("Будильник не найден")

    private fun validate(me: AccountRow, body: AlarmBody) {
        val errors = linkedMapOf<String, List<String>>()
        if (!TIME.matches(body.time)) errors["time"] = listOf("Время должно быть в виде ЧЧ:ММ, от 00:00 до 23:59")
        if (body.weekdays !in 0..0b1111111) errors["weekdays"] = listOf("Неверные дни недели")
        if (body.people.any { it.id !in me.connections }) {
            errors["people"] = listOf("Выбрать можно только тех, кто принял ваше приглашение")
        }
        if (errors.isNotEmpty()) throw invalid(errors)
    }

    private fun createAlarm(me: AccountRow, body: AlarmBody): Reply {
        val uuid = body.uuid?.takeIf { it.isNotBlank() }
        // A repeated create (same uuid) answers with the alarm made the first time, unchanged.
        val existing = alarms.values.firstOrNull { it.ownerId == me.id && it.uuid == uuid }
        if (existing != null) return ok(DataEnvelope(existing.view()))
        validate(me, body)
        val alarm = AlarmRow(++alarmSeq, me.id, uuid ?: UUID.randomUUID().toString(), body.time, body.weekdays,
            body.enabled, updatedAt = clock())
        alarms[alarm.id] = alarm
        choosePeople(alarm, body.people.map { it.id })
        return ok(DataEnvelope(alarm.view()), 201)
    }

    private fun updateAlarm(alarm: AlarmRow, body: AlarmBody): Reply {
        validate(account(alarm.ownerId), body)
        alarm.time = body.time
        alarm.weekdays = body.weekdays
        alarm.enabled = body.enabled
        choosePeople(alarm, body.people.map { it.id })
        alarm.updatedAt = clock()
        return ok(DataEnvelope(alarm.view()))
    }

    private fun deleteAlarm(alarm: AlarmRow): Reply {
        alarms.remove(alarm.id)
        grants.values.removeAll { it.alarmId == alarm.id }
        invitations.values.removeAll { it.alarmId == alarm.id }
        return Reply(204)
    }

    /**
     * Someone chosen gets a grant on the alarm, so it shows among their shared alarms; someone
     * taken off the alarm loses the grant and its clip.
     */
    private fun choosePeople(alarm: AlarmRow, chosen: List<Long>) {
        val people = chosen.distinct()
        val removed = alarm.people - people.toSet()
        grants.values.removeAll { it.alarmId == alarm.id && it.granteeId in removed }
        people.filter { grantOf(alarm, it) == null }.forEach { addGrant(alarm, it) }
        alarm.people = people
    }

    private fun grantOf(alarm: AlarmRow, personId: Long): GrantRow? =
        grants.values.firstOrNull { it.alarmId == alarm.id && it.granteeId == personId }

    private fun addGrant(alarm: AlarmRow, personId: Long): GrantRow =
        GrantRow(++grantSeq, alarm.id, personId).also { grants[it.id] = it }

    /** The clips an alarm plays, with who recorded them, in the order of the alarm's people. */
    private fun readyClips(alarm: AlarmRow): List<Pair<AccountRow, ClipRow>> =
        alarm.people.mapNotNull { personId -> grantOf(alarm, personId)?.clip?.let { account(personId) to it } }

    private fun AlarmRow.view() = OwnAlarm(
        id, uuid, time, weekdays, enabled, people = people.map { AlarmPerson(it, account(it).name) },
        peopleCount = people.size, readyClipsCount = readyClips(this).size, updatedAt = iso(updatedAt),
    )

    private fun playlist(alarm: AlarmRow): Reply {
        val clips = readyClips(alarm).mapIndexed { index, (person, clip) ->
            PlaylistClip(clip.id, index + 1, person.name, clip.kind, null, clip.version, fileUrl(clip))
        }
        return ok(Playlist(alarm.id, clips))
    }

    // --- invitations ---

    private fun invite(me: AccountRow, alarm: AlarmRow): Reply {
        if (!me.hasAccess()) {
            throw Failure(403, "Пробный период закончился — чтобы приглашать близких, нужна подписка")
        }
        val code = generateSequence { randomCode() }.first { it !in invitations }
        val invitation = InvitationRow(code, alarm.id, clock().plus(INVITATION_LIFETIME))
        invitations[code] = invitation
        return ok(invitation.view(), 201)
    }

    private fun invitation(code: String): InvitationRow =
        invitations[code.trim().uppercase()] ?: throw notFound("Приглашение не найдено")

    private fun InvitationRow.view(): Invitation {
        val alarm = alarms.getValue(alarmId)
        val usable = acceptedBy == null && clock() < expiresAt
        val owner = account(alarm.ownerId).name
        return Invitation(code, "wakeme://invite/$code", iso(expiresAt), usable, owner, alarm.time, alarm.weekdays)
    }

    private fun accept(me: AccountRow, invitation: InvitationRow): Reply {
        val alarm = alarms.getValue(invitation.alarmId)
        if (alarm.ownerId == me.id) throw invalid("code", "Это ваше собственное приглашение")
        if (invitation.acceptedBy == me.id) {
            grantOf(alarm, me.id)?.let { return ok(AcceptResponse(it.shared())) }
        }
        if (invitation.acceptedBy != null) throw invalid("code", "Это приглашение уже использовано")
        if (clock() >= invitation.expiresAt) throw invalid("code", "Срок приглашения истёк — попросите новое")
        invitation.acceptedBy = me.id
        val owner = account(alarm.ownerId)
        owner.connections += me.id
        me.connections += owner.id
        val grant = grantOf(alarm, me.id) ?: addGrant(alarm, me.id)
        if (alarm.people.isEmpty()) {
            alarm.people = listOf(me.id)
            alarm.updatedAt = clock()
        }
        return ok(AcceptResponse(grant.shared()))
    }

    // --- grants and clips ---

    private fun myGrant(me: AccountRow, id: Long): GrantRow =
        grants[id]?.takeIf { it.granteeId == me.id } ?: throw notFound("Будильник не найден")

    private fun GrantRow.shared(): SharedAlarm {
        val alarm = alarms.getValue(alarmId)
        val owner = account(alarm.ownerId).name
        return SharedAlarm(id, alarm.id, owner, alarm.time, alarm.weekdays, alarm.enabled, clip?.info())
    }

    /** Clips are stored as sent: ready at once, duration unknown. */
    private fun ClipRow.info() =
        ClipInfo(id, kind, ClipStatus.Ready, durationMs = null, originalName, fileUrl(this), iso(updatedAt))

    private fun upload(exchange: HttpExchange, grant: GrantRow): Reply {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = BOUNDARY.find(contentType)?.groupValues?.get(1)
            ?: throw invalid("file", "Пришлите файл записи")
        var kind: String? = null
        var fileName: String? = null
        var bytes: ByteArray? = null
        try {
            MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    when (dispositionValue(disposition, "name")) {
                        "kind" -> kind = part.body.readUtf8().trim().trim('"')
                        "file" -> {
                            fileName = dispositionValue(disposition, "filename")
                            bytes = part.body.readByteArray()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            throw invalid("file", "Не удалось прочитать файл записи")
        }
        val errors = linkedMapOf<String, List<String>>()
        val clipKind = ClipKind.entries.firstOrNull { it.name.equals(kind, ignoreCase = true) }
        if (clipKind == null) errors["kind"] = listOf("Запись должна быть голосом или песней")
        val content = bytes
        if (content == null || content.isEmpty()) errors["file"] = listOf("Файл записи пустой")
        if (clipKind == null || content == null || errors.isNotEmpty()) throw invalid(errors)
        val version = (grant.clip?.version ?: 0L) + 1
        val clip = ClipRow(++clipSeq, clipKind, version, fileName, content, secret(), clock())
        grant.clip = clip
        return ok(ClipEnvelope(clip.info()))
    }

    private fun dispositionValue(disposition: String, key: String): String? =
        Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)

    private fun fileUrl(clip: ClipRow) = "${baseUrl}files/${clip.secret}"

    /** Clip downloads need no bearer token: the secret in the URL is the access. */
    private fun file(secret: String): Reply {
        val clip = grants.values.firstNotNullOfOrNull { grant -> grant.clip?.takeIf { it.secret == secret } }
            ?: throw notFound("Запись не найдена")
        return Reply(200, clip.bytes, "audio/mp4")
    }

    // --- helpers ---

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun randomCode(): String = String(CharArray(8) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })

    private fun iso(instant: Instant): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            OffsetDateTime.ofInstant(instant.truncatedTo(ChronoUnit.SECONDS), ZoneOffset.UTC),
        )

    private companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val TRIAL: Duration = Duration.ofDays(3)
        val INVITATION_LIFETIME: Duration = Duration.ofDays(7)
        val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")
        val BOUNDARY = Regex("boundary=\"?([^\";]+)\"?")
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}

/** Serves on the app's configured port (or the first argument) until the process is killed. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Stand-in server at ${server.baseUrl}")
    Thread.currentThread().join()
}
