// Stand-in for the maker's backend (sign-in, billing, model hosting), for runs and tests on this
// machine only. It serves plain HTTP on 127.0.0.1, keeps accounts and usage in memory, and reads its
// models from stubs/models.json. No model is run: a chat reply names the answering model and echoes
// the last user message. Billing is not implemented: every account is on the "free" plan unless a
// test calls setPlan.
//
// Run from the project root: main prints the base URL ("http://127.0.0.1:PORT/api") and serves until
// killed. In tests: StubBackend().start(), then point the app at baseUrl through the
// "vallerel.api.base" system property.
package com.vallerel.ai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubBackend(modelsFile: File = File("stubs/models.json")) {

    private class Account(val email: String, val name: String, val password: String, val createdAt: Long) {
        @Volatile var plan = "free"
        @Volatile var selectedModel: String? = null
        // Chat requests and a rough token count (text length / 4); guarded by the account's lock.
        var requests = 0
        var tokens = 0L
    }

    // Thrown by a handler to answer `status` with {"message": ...}, the text the client shows.
    private class ApiError(val status: Int, message: String) : Exception(message)

    // Accounts by lowercased email, and the email each issued token belongs to.
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val models: List<JSONObject> =
        JSONArray(modelsFile.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    @Volatile private var server: HttpServer? = null

    // The menus GET /config lists; a test may replace it (the default is every menu the client knows).
    @Volatile var menus: List<String> = listOf("advanced_ai", "conversations", "settings")

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/api"

    // Port 0 takes any free port; baseUrl tells which one. Requests are handled one at a time on the
    // server's own (non-daemon) thread, so a started stand-in keeps the JVM alive until stop().
    fun start(port: Int = 0): StubBackend = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // No HTTP path changes a plan: billing always answers unpaid, so only a test sets one, here.
    fun setPlan(email: String, plan: String) {
        (accounts[email.trim().lowercase()] ?: throw IllegalArgumentException("no account $email")).plan = plan
    }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            200 to route(ex)
        } catch (e: ApiError) {
            e.status to JSONObject().put("message", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("message", "Invalid JSON: ${e.message}")
        } catch (e: Exception) {
            500 to JSONObject().put("message", "Stand-in failure: $e")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val call = ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api")
        // The body is parsed on first use, so a call without a valid token gets 401 even if it is not JSON.
        val body by lazy {
            val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
        when (call) {
            "GET /health" -> return JSONObject().put("active", true).put("version", VERSION)
            "GET /config" -> return config()
            "POST /auth/register" -> return register(body)
            "POST /auth/login" -> return login(body)
        }
        // Every other path, known or not, needs a valid token first.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { sessions[it] }?.let { accounts[it] }
            ?: throw ApiError(401, "Sign-in required: missing or invalid token")
        return when (call) {
            "GET /auth/me" -> me(user)
            "GET /models" -> JSONObject().put("models", JSONArray(models))
            "POST /models" -> selectModel(user, body)
            "POST /chat" -> chat(user, body)
            else -> throw ApiError(404, "No such call: $call")
        }
    }

    private fun config() = JSONObject()
        .put("features", JSONObject().put("search", true).put("agent", true).put("image", true).put("file", true).put("voice", true))
        .put("menus", JSONArray(menus))
        .put("version", VERSION)
        .put("config_version", 1)

    private fun register(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        val password = b.optString("password")
        if (email.isBlank() || password.isBlank()) throw ApiError(400, "Email and password are required")
        val account = Account(email, b.optString("name").ifBlank { email.substringBefore("@") }, password, System.currentTimeMillis())
        if (accounts.putIfAbsent(email, account) != null) throw ApiError(409, "An account with this email already exists")
        return session(account)
    }

    private fun login(b: JSONObject): JSONObject {
        val account = accounts[b.optString("email").trim().lowercase()] ?: throw ApiError(404, "No account with this email")
        if (account.password != b.optString("password")) throw ApiError(401, "Wrong password")
        return session(account)
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.email
        return JSONObject().put("token", token).put("user", userJson(account))
    }

    // created_at is epoch milliseconds, the number AuthManager reads; registeredAt is the same day as
    // a UTC date (yyyy-MM-dd), the text VallerelServerClient.getAccount reads and the profile shows.
    // A null selected_model is left out.
    private fun userJson(a: Account) = JSONObject()
        .put("email", a.email)
        .put("name", a.name)
        .put("plan", a.plan)
        .put("selected_model", a.selectedModel)
        .put("created_at", a.createdAt)
        .put("registeredAt", Instant.ofEpochMilli(a.createdAt).atZone(ZoneOffset.UTC).toLocalDate().toString())

    // Usage is counted since the stand-in started, so daily and monthly both read the request count.
    private fun me(a: Account): JSONObject = synchronized(a) {
        JSONObject().put("user", userJson(a)).put(
            "quota", JSONObject()
                .put("daily", usage(a.requests, DAILY_LIMIT))
                .put("monthly", usage(a.requests, MONTHLY_LIMIT))
                .put("tokens", usage(a.tokens, TOKEN_LIMIT))
        )
    }

    private fun usage(used: Number, limit: Number) = JSONObject().put("used", used).put("limit", limit)

    private fun model(slug: String) = models.firstOrNull { it.optString("slug") == slug }

    private fun isAvailable(m: JSONObject) = m.optString("status") == "available" && m.optBoolean("selectable", true)

    private fun selectModel(a: Account, b: JSONObject): JSONObject {
        val slug = b.optString("model")
        val m = model(slug) ?: throw ApiError(404, "Unknown model: $slug")
        if (!isAvailable(m)) throw ApiError(400, "Model $slug is not available: ${m.optString("status_reason")}")
        a.selectedModel = slug
        return JSONObject().put("selected_model", slug)
    }

    private fun chat(a: Account, b: JSONObject): JSONObject {
        val messages = b.optJSONArray("messages")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }.orEmpty()
        if (messages.isEmpty()) throw ApiError(400, "messages must not be empty")
        // A requested model that is unknown or not available is answered by the first available one.
        val requested = b.optString("model").ifBlank { null }
        val asked = requested?.let { model(it) }?.takeIf { isAvailable(it) }
        val answering = asked ?: models.first { isAvailable(it) }
        val slug = answering.getString("slug")
        val last = messages.lastOrNull { it.optString("role") == "user" } ?: messages.last()
        // An agent, an image or attachments are not acted on, only noted, so a run sees that they
        // arrived.
        val notes = listOfNotNull(
            b.optString("agent").ifBlank { null }?.let { "agent: $it" },
            "image".takeIf { b.optString("image").isNotBlank() },
            b.optJSONArray("attachments")?.let { "${it.length()} attachment(s)" }
        )
        val text = "[$slug] You said: ${last.optString("content")}" + notes.joinToString("") { " [$it]" }
        synchronized(a) {
            a.requests++
            a.tokens += (messages.sumOf { it.optString("content").length } + text.length) / 4 + 1
        }
        val reply = JSONObject()
            .put("text", text)
            .put("model", slug)
            .put("provider", answering.optString("provider_name"))
            .put("fallback", requested != null && asked == null)
            .put("requested_model", requested)
        // The agent id comes back with a name made from it ("trip-planner" -> "Trip Planner").
        b.optString("agent").ifBlank { null }?.let { id ->
            val name = id.split('-', '_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            reply.put("agent", JSONObject().put("id", id).put("name", name).put("category", "general"))
        }
        return reply
    }

    companion object {
        const val VERSION = "stub-1"
        const val DAILY_LIMIT = 50
        const val MONTHLY_LIMIT = 1000
        const val TOKEN_LIMIT = 100_000L
    }
}

// Args: optional port (default 0, any free one) and models file (default stubs/models.json).
fun main(args: Array<String>) {
    val stub = StubBackend(File(args.getOrNull(1) ?: "stubs/models.json")).start(args.getOrNull(0)?.toInt() ?: 0)
    println(stub.baseUrl)
}
