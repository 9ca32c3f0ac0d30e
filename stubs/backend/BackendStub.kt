/*
 * Stand-in for the app's backend, used by the demo start and the tests: the device API (sign-in and
 * heartbeat), the config manager (widget bundles and design tokens) and the data services the widgets
 * query. It listens on 127.0.0.1 only and serves the JSON files beside it (devices.json, data.json,
 * widgets-{theme}-{layout}.json, design-tokens-{theme}.json). It runs in the same JVM as the app code,
 * inside the Robolectric sandbox, so org.json comes from the android-all jar.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object BackendStub {

    /** When true every data-service route answers 503; config and device routes are unaffected. */
    @Volatile
    var outage: Boolean = false

    /** Lifetime of the access tokens issued from now on. */
    @Volatile
    var tokenTtlSeconds: Long = 600

    private var server: HttpServer? = null
    private var dir = File("stubs/backend")
    private var key = ByteArray(0)
    private val commands = ConcurrentLinkedQueue<String>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()

    private val widgetsRoute = Regex("^/__service/config-manager/api/widgets/([\\w-]+)/([\\w-]+)$")
    private val tokensRoute = Regex("^/__service/config-manager/api/design-tokens/([\\w-]+)$")
    private val serviceRoute = Regex("^/__service/([^/]+)(/.*)$")

    /** Binds 127.0.0.1:[port] (0 picks a free one) with a fresh signing key and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0, dir: File = File("stubs/backend")): Int {
        server?.stop(0)
        this.dir = dir
        key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    /** Stops the server and forgets queued commands, revocations, the outage flag and a changed token TTL. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        commands.clear()
        revoked.clear()
        outage = false
        tokenTtlSeconds = 600
    }

    /** The next heartbeat answers [command] as its pendingCommand (FIFO, one per heartbeat). */
    fun queueCommand(command: String) {
        commands.add(command)
    }

    /** Later logins and bearer checks for [deviceId] are rejected with 401. */
    fun revoke(deviceId: String) {
        revoked.add(deviceId)
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            route(ex)
        } catch (e: IllegalArgumentException) {
            error(400, e.message ?: "bad-request")
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.use { String(it.readBytes()) }
        val get = ex.requestMethod == "GET"
        if (ex.requestMethod == "POST" && path == "/device/v1/auth/login") return login(body)
        if (ex.requestMethod == "POST" && path == "/device/v1/devices/me/heartbeat") {
            if (bearerDevice(ex) == null) return error(401, "unauthorized")
            return 200 to (commands.poll()?.let { JSONObject().put("pendingCommand", it) } ?: JSONObject()).toString()
        }
        widgetsRoute.find(path)?.takeIf { get }?.let { m ->
            return authed(ex) { file("widgets-${m.groupValues[1]}-${m.groupValues[2]}.json") }
        }
        tokensRoute.find(path)?.takeIf { get }?.let { m ->
            return authed(ex) { file("design-tokens-${m.groupValues[1]}.json") }
        }
        serviceRoute.find(path)?.takeIf { get && it.groupValues[1] != "config-manager" }?.let { m ->
            if (outage) return error(503, "outage")
            return authed(ex) { data(m.groupValues[1] + m.groupValues[2], query(ex)) }
        }
        return error(404, "not-found")
    }

    // ---- device API ----

    private fun login(body: String): Pair<Int, String> {
        val payload = runCatching { JSONObject(body) }.getOrNull() ?: return error(401, "invalid-refresh")
        val id = payload.optString("deviceId")
        val secret = devices()[id]
        if (secret == null || secret != payload.optString("secret") || id in revoked) return error(401, "invalid-refresh")
        val claims = JSONObject().put("sub", id).put("exp", System.currentTimeMillis() / 1000 + tokenTtlSeconds)
        val signed = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return 200 to JSONObject().put("accessToken", "$signed.${sign(signed)}").put("refreshPayload", payload).toString()
    }

    private fun devices(): Map<String, String> {
        val arr = JSONArray(File(dir, "devices.json").readText())
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate { it.optString("deviceId") to it.optString("secret") }
    }

    /** The device of a bearer token this server issued, still valid and not revoked; else null. */
    private fun bearerDevice(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7) ?: return null
        val parts = token.split(".")
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val sub = claims.optString("sub")
        return sub.takeIf { claims.optLong("exp") > System.currentTimeMillis() / 1000 && it !in revoked }
    }

    private fun authed(ex: HttpExchange, answer: () -> Pair<Int, String>): Pair<Int, String> =
        if (bearerDevice(ex) == null) error(401, "unauthorized") else answer()

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return b64(mac.doFinal(data.toByteArray()))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // ---- config manager ----

    private fun file(name: String): Pair<Int, String> {
        val f = File(dir, name)
        return if (f.isFile) 200 to f.readText() else error(404, "not-found")
    }

    // ---- data services: rows computed from data.json by weekday ----

    private fun data(route: String, q: Map<String, String>): Pair<Int, String> {
        val d = JSONObject(File(dir, "data.json").readText())
        val to = date(q["to"]) ?: LocalDate.now()
        val from = date(q["from"]) ?: to.minusDays(6)
        require(!from.isAfter(to)) { "from-after-to" }
        require(ChronoUnit.DAYS.between(from, to) < 366) { "range-too-long" }
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
        val channel = q["channel"].orEmpty().ifEmpty { "all" }
        val share = d.getJSONObject("channels").optDouble(channel, Double.NaN)
        require(!share.isNaN()) { "unknown-channel" }

        // The figure of [measure] on [day]: its weekday's figure, scaled by the day of the month.
        fun figure(day: LocalDate, measure: String): Double {
            val base = d.getJSONArray("weekdays").getJSONObject(day.dayOfWeek.value - 1).getDouble(measure)
            return base * (1 + d.getDouble("dayOfMonthGrowth") * (day.dayOfMonth - 15))
        }
        fun sales(day: LocalDate, measure: String) =
            (figure(day, measure) * share).let { if (measure == "orders") Math.round(it).toDouble() else round(it) }

        return when (route) {
            "sales-analytics/api/sales/total" -> {
                val measure = q["measure"].orEmpty().ifEmpty { "revenue" }
                require(measure == "revenue" || measure == "orders") { "unknown-measure" }
                val value = days.sumOf { sales(it, measure) }
                val before = days.sumOf { sales(it.minusDays(days.size.toLong()), measure) }
                200 to row(JSONObject(), JSONObject().put("value", round(value)).put("delta", round(value - before))).toString()
            }
            "sales-analytics/api/sales/daily" -> rows(days.map {
                row(JSONObject().put("day", it.toString()), JSONObject().put("revenue", sales(it, "revenue")).put("orders", sales(it, "orders")))
            })
            "sales-analytics/api/orders/heatmap" -> {
                val hours = d.getJSONObject("hourShare")
                rows(days.groupBy { it.dayOfWeek }.toSortedMap().flatMap { (weekday, dates) ->
                    hours.keys().asSequence().sorted().map { hour ->
                        val orders = dates.sumOf { figure(it, "orders") } * hours.getDouble(hour)
                        val label = d.getJSONArray("weekdays").getJSONObject(weekday.value - 1).getString("label")
                        row(JSONObject().put("weekday", label).put("hour", hour), JSONObject().put("orders", Math.round(orders)))
                    }.toList()
                })
            }
            "cash-flow/api/flows" -> {
                val groupBy = q["groupBy"].orEmpty().ifEmpty { "day" }
                require(groupBy == "day" || groupBy == "week") { "unknown-groupBy" }
                val periods = days.groupBy { if (groupBy == "week") it.with(DayOfWeek.MONDAY) else it }
                rows(periods.map { (start, dates) ->
                    val inflow = round(dates.sumOf { figure(it, "inflow") })
                    val outflow = round(dates.sumOf { figure(it, "outflow") })
                    row(JSONObject().put("period", start.toString()),
                        JSONObject().put("inflow", inflow).put("outflow", outflow).put("net", round(inflow - outflow)))
                })
            }
            else -> error(404, "unknown-path")
        }
    }

    private fun row(dims: JSONObject, measures: JSONObject) = JSONObject().put("dims", dims).put("measures", measures)

    private fun rows(list: List<JSONObject>) = 200 to JSONObject().put("rows", JSONArray(list)).toString()

    private fun date(s: String?): LocalDate? =
        s?.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw IllegalArgumentException("bad-date: $it") }

    private fun round(v: Double) = Math.round(v * 100) / 100.0

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    private fun error(status: Int, reason: String) = status to JSONObject().put("error", reason).toString()
}
