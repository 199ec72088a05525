/*
 * Talks to the assistant backend over HTTP with JSON and turns its loosely shaped replies into
 * typed data classes. Every public call goes through the private request helper. That helper reads
 * the base URL and the access token on each call, sends any body as UTF-8 JSON, and throws on any
 * status outside 200..299. The public functions wrap their work in runCatching, so network, parse
 * and server errors reach callers as failed Results rather than thrown exceptions. The parsers try
 * alternative key names in a fixed order and fall back to defaults, so missing fields seldom fail
 * a call. The exceptions are getModels without a token and chat when no reply text can be found.
 */
package com.vallerel.ai.network

import com.vallerel.ai.auth.AuthManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object VallerelServerClient {

    // The system property "vallerel.api.base", read on every request, points runs and tests at a
    // server on this machine instead.
    private val API_BASE: String get() = System.getProperty("vallerel.api.base") ?: "https://assistant.example/api"

    /**
     * health builds this with connected always true, because any failure becomes a failed Result
     * rather than a status with connected false.
     */
    data class ServiceStatus(
        val connected: Boolean,
        val active: Boolean,
        val apiVersion: String = "",
        val message: String = ""
    )

    /**
     * Model as listed by the backend.
     */
    data class Model(
        val id: Long,
        val slug: String,
        val displayName: String,
        val status: String = "available",
        val statusReason: String = "",
        val enabled: Boolean = true,
        val providerEnabled: Boolean = true,
        val planAllowed: Boolean = true,
        val selectable: Boolean = false,
        val provider: String = "",
        val score: Double = 0.0,
        val reliabilityScore: Double = 0.0,
        val confidence: Double = 0.0,
        val lastTestedAt: String? = null,
        val contextLimit: Int = 8192,
        val maxOutputTokens: Int = 2048,
        val capabilities: JSONObject = JSONObject(),
        val description: String = "",
        val categories: List<Category> = emptyList()
    ) {
        // Alias of selectable.
        val available: Boolean get() = selectable
    }

    /**
     * Every flag defaults to true, so a default instance shows all menus and features.
     */
    data class RemoteConfig(
        val showAdvancedAi: Boolean = true,
        val showHistory: Boolean = true,
        val showProfile: Boolean = true,
        val showSettings: Boolean = true,
        val searchEnabled: Boolean = true,
        val agentEnabled: Boolean = true,
        val imageEnabled: Boolean = true,
        val fileEnabled: Boolean = true,
        val voiceEnabled: Boolean = true,
        val version: String = "",
        val configVersion: Int = 1
    )

    fun getRemoteConfig(): Result<RemoteConfig> = runCatching {
        val response = request("/config", "GET")
        val features = response.optJSONObject("features") ?: JSONObject()
        val menus = response.optJSONArray("menus") ?: JSONArray()
        /**
         * Collects the non-blank menu names; a missing or empty menus array leaves the set empty,
         * and an empty set shows every menu below.
         */
        val menuSet = (0 until menus.length())
            .map { menus.optString(it) }
            .filter { it.isNotBlank() }
            .toSet()
        /**
         * For example, menus ["settings"] gives showAdvancedAi false, showHistory false and
         * showSettings true, while showProfile is true whatever the menus say. Missing feature
         * keys stay true and a missing config_version gives 1.
         */
        RemoteConfig(
            showAdvancedAi = menuSet.isEmpty() || menuSet.contains("advanced_ai"),
            showHistory = menuSet.isEmpty() || menuSet.contains("conversations"),
            showProfile = true,
            showSettings = menuSet.isEmpty() || menuSet.contains("settings"),
            searchEnabled = features.optBoolean("search", true),
            agentEnabled = features.optBoolean("agent", true),
            imageEnabled = features.optBoolean("image", true),
            fileEnabled = features.optBoolean("file", true),
            voiceEnabled = features.optBoolean("voice", true),
            version = response.optString("version"),
            configVersion = response.optInt("config_version", 1)
        )
    }

    /**
     * email falls back to username only when the constructor is called without it; getAccount
     * always passes both.
     */
    data class Account(
        val username: String,
        val email: String = username,
        val displayName: String,
        val plan: String = "free",
        val active: Boolean = true,
        val selectedModel: String? = null,
        val balance: Double? = null,
        val daysRemaining: Int? = null,
        val expiresAt: String? = null,
        val registeredAt: String? = null,
        val dailyUsed: Int = 0,
        val dailyLimit: Int = 0,
        val monthlyUsed: Int = 0,
        val monthlyLimit: Int = 0,
        val monthlyTokens: Long = 0,
        val tokenLimit: Long = 0,
        val remainingTokens: Long? = null,
        val capabilities: JSONObject = JSONObject()
    )

    data class Category(
        val slug: String,
        val displayName: String,
        val description: String = "",
        val color: String? = null
    )

    /**
     * Filled by chat; the nullable fields stay null when the server leaves them out or sends them
     * blank.
     */
    data class ChatResult(
        val text: String,
        val model: String? = null,
        val provider: String? = null,
        val requestedModel: String? = null,
        val fallback: Boolean = false,
        val agentId: String? = null,
        val agentName: String? = null,
        val agentCategory: String? = null
    )

    /**
     * Core request. The access token, if any, is sent as: Authorization: Bearer <token>
     */
    private fun request(path: String, method: String, body: JSONObject? = null): JSONObject {
        /**
         * The token is read on each request, so a token changed elsewhere is used by the next
         * call; a null or blank token sends no Authorization header.
         */
        val token = AuthManager.accessToken()

        val conn = (URL("$API_BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect timeout is 15 seconds and read timeout 60 seconds.
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                // doOutput must be set before the output stream is opened, or HttpURLConnection
                // will not accept a request body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

        try {
            if (body != null) {
                // The body is written before responseCode is read, because reading the code sends
                // the request and no body can be written after that.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }

            val code = conn.responseCode
            // Error statuses put their body on errorStream, which can be null. A 3xx body is read
            // from inputStream but still throws below, since only 200..299 passes.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = try {
                // A missing, empty or non-object body fails to parse and becomes an empty
                // JSONObject, so a success reply then yields only defaults.
                JSONObject(raw ?: "")
            } catch (e: Throwable) {
                JSONObject()
            }

            if (code !in 200..299) {
                // For example, a 403 with {"error":"quota"} throws with the message quota. With no
                // usable message or error field, it throws the fixed text carrying the status
                // code.
                val message = json.optString("message").ifBlank { json.optString("error") }
                throw IllegalStateException(message.ifBlank { "خطای سرور ($code)" })
            }
            return json
        } finally {
            // disconnect runs on success and on failure alike, so each call releases its
            // connection.
            conn.disconnect()
        }
    }

    fun health(): Result<ServiceStatus> = runCatching {
        val json = request("/health", "GET")
        ServiceStatus(
            connected = true,
            active = json.optBoolean("active", true),
            apiVersion = json.optString("version").ifBlank { json.optString("apiVersion") },
            message = json.optString("message")
        )
    }

    fun getAccount(): Result<Account> = runCatching {
        val json = request("/auth/me", "GET")
        // The profile may be nested under user or sent at the top level; without a user object the
        // whole reply is treated as the user.
        val user = json.optJSONObject("user") ?: json
        val planRaw = user.opt("plan") ?: json.opt("plan")
        val subscription = user.optJSONObject("subscription") ?: json.optJSONObject("subscription") ?: JSONObject()
        // quota is looked up at the top level first, while plan and subscription are looked up on
        // the user object first.
        val quota = json.optJSONObject("quota") ?: user.optJSONObject("quota") ?: JSONObject()
        val daily = quota.optJSONObject("daily") ?: JSONObject()
        val monthly = quota.optJSONObject("monthly") ?: JSONObject()
        val tokens = quota.optJSONObject("tokens") ?: JSONObject()
        // For example, plan {"slug":"","name":"Pro"} gives Pro, lowercased to pro below. A plan
        // that is a number, JSON null or absent gives free.
        val planSlug = when (planRaw) {
            is String -> planRaw.ifBlank { "free" }
            is JSONObject -> planRaw.optString("slug").ifBlank { planRaw.optString("name") }.ifBlank { "free" }
            else -> "free"
        }

        Account(
            username = user.optString("username").ifBlank { user.optString("email") },
            email = user.optString("email").ifBlank { user.optString("username") },
            displayName = user.optString("displayName").ifBlank { user.optString("display_name") }.ifBlank { user.optString("name") }.ifBlank { user.optString("email") },
            plan = planSlug.lowercase(),
            active = user.optBoolean("active", true),
            selectedModel = user.optString("selected_model").takeIf { it.isNotBlank() } ?: user.optString("selectedModel").ifBlank { null },
            balance = user.optDoubleNullable("balance") ?: user.optDoubleNullable("credit") ?: user.optDoubleNullable("credits") ?: subscription.optDoubleNullable("balance"),
            daysRemaining = user.optIntNullable("daysRemaining") ?: user.optIntNullable("days_remaining") ?: user.optIntNullable("remainingDays") ?: subscription.optIntNullable("daysRemaining") ?: subscription.optIntNullable("days_remaining"),
            expiresAt = user.optString("expiresAt").takeIf { it.isNotBlank() } ?: user.optString("subscription_expires_at").takeIf { it.isNotBlank() } ?: user.optString("expires_at").takeIf { it.isNotBlank() } ?: user.optString("expiryDate").takeIf { it.isNotBlank() } ?: subscription.optString("expiresAt").takeIf { it.isNotBlank() } ?: subscription.optString("expires_at").takeIf { it.isNotBlank() },
            registeredAt = user.optString("registeredAt").ifBlank { user.optString("createdAt") }.ifBlank { user.optString("created_at") }.takeIf { it.isNotBlank() },
            dailyUsed = daily.optInt("used", 0),
            dailyLimit = daily.optInt("limit", 0),
            monthlyUsed = monthly.optInt("used", 0),
            monthlyLimit = monthly.optInt("limit", 0),
            monthlyTokens = tokens.optLong("used", 0),
            tokenLimit = tokens.optLong("limit", 0),
            remainingTokens = tokens.optLong("limit", 0).takeIf { it > 0L }?.minus(tokens.optLong("used", 0))?.coerceAtLeast(0L),
            capabilities = user.optJSONObject("capabilities") ?: subscription.optJSONObject("capabilities") ?: JSONObject()
        )
    }

    fun getModels(): Result<List<Model>> = runCatching {
        // Without a token the call fails before any request is sent, with a fixed sign-in message.
        val jwt = AuthManager.accessToken()
        if (jwt.isNullOrBlank()) {
            throw IllegalStateException("جلسه کاربر معتبر نیست. لطفاً دوباره وارد حساب شوید.")
        }

        val json = request("/models", "GET")
        // The list may arrive as models, as a data array, or as data.models; with none of these
        // the result is an empty list.
        val array = json.optJSONArray("models")
            ?: json.optJSONArray("data")
            ?: json.optJSONObject("data")?.optJSONArray("models")
            ?: JSONArray()

        buildList {
            for (i in 0 until array.length()) {
                // Entries that are not objects, or whose slug and id are both blank, are skipped
                // without failing the rest of the list.
                val o = array.optJSONObject(i) ?: continue
                val slug = o.optString("slug").ifBlank { o.optString("id") }
                if (slug.isBlank()) continue

                val categories = parseCategories(o.optJSONArray("categories"))

                // If selectable is absent, infer it from the enabled flag and the status.
                val selectable = when {
                    o.has("selectable") -> o.optBoolean("selectable")
                    else -> o.optBoolean("enabled", true) &&
                            o.optString("status", "available").equals("available", ignoreCase = true)
                }

                add(
                    Model(
                        id = o.optLong("id", -1),
                        slug = slug,
                        displayName = o.optString("display_name").ifBlank { o.optString("name").ifBlank { slug } },
                        status = o.optString("status", "available"),
                        statusReason = o.optString("status_reason").ifBlank { o.optString("reason") },
                        enabled = o.optBoolean("enabled", true),
                        providerEnabled = o.optBoolean("provider_enabled", true),
                        planAllowed = o.optBoolean("plan_allowed", true),
                        selectable = selectable,
                        provider = o.optString("provider_name").ifBlank { o.optString("provider_slug") },
                        score = o.optDouble("score", 0.0),
                        reliabilityScore = o.optDouble("reliability_score", 0.0),
                        confidence = o.optDouble("confidence", 0.0),
                        lastTestedAt = o.optString("last_tested_at").takeIf { it.isNotBlank() },
                        contextLimit = o.optInt("context_limit", 8192),
                        maxOutputTokens = o.optInt("max_output_tokens", 2048),
                        capabilities = o.optJSONObject("capabilities") ?: JSONObject(),
                        description = o.optString("description"),
                        categories = categories
                    )
                )
            }
        }
    }

    /**
     * Accepts both object entries and plain string entries; any other entry type is ignored, and a
     * null array gives an empty list.
     */
    private fun parseCategories(arr: JSONArray?): List<Category> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Category>()
        for (i in 0 until arr.length()) {
            val value = arr.opt(i)
            if (value is JSONObject) {
                val slug = value.optString("slug").ifBlank { value.optString("id") }
                if (slug.isBlank()) continue
                out.add(
                    Category(
                        slug = slug,
                        displayName = value.optString("display_name").ifBlank { value.optString("name").ifBlank { slug } },
                        description = value.optString("description"),
                        color = value.optString("color").takeIf { it.isNotBlank() }
                    )
                )
            } else if (value is String && value.isNotBlank()) {
                // A bare string is used as both slug and display name.
                out.add(Category(slug = value, displayName = value))
            }
        }
        return out
    }

    fun saveSelectedModel(slug: String): Result<String> = runCatching {
        // require throws IllegalArgumentException, which runCatching turns into a failed Result
        // before any request is sent.
        require(slug.isNotBlank()) { "مدل انتخاب‌شده معتبر نیست" }
        val json = request("/models", "POST", JSONObject().put("model", slug))
        // Returns the model the server reports as selected, or the slug that was sent when the
        // reply leaves it blank.
        json.optString("selected_model").ifBlank { slug }
    }

    /**
     * Builds an OpenAI-style messages array, posts it to /chat, and maps the reply into
     * ChatResult. It fails when the reply carries no usable text.
     */
    fun chat(
        message: String,
        history: List<Map<String, String>>,
        model: String?,
        maxTokens: Int,
        temperature: Float,
        imageBase64: String? = null,
        attachments: JSONArray? = null,
        agentId: String? = null
    ): Result<ChatResult> = runCatching {
        val messages = JSONArray()
        history.forEach {
            // A missing or blank role becomes user, and missing content is sent as an empty
            // string, so each history entry always yields a message.
            messages.put(JSONObject().put("role", it["role"].orEmpty().ifBlank { "user" }).put("content", it["content"].orEmpty()))
        }
        // The new message goes last, after the whole history, always with role user.
        messages.put(JSONObject().put("role", "user").put("content", message))

        val body = JSONObject()
            .put("messages", messages)
            .put("max_tokens", maxTokens)
            .put("temperature", temperature)

        // Optional fields are added only when non-blank, and attachments only when non-empty, so
        // the server never receives empty values for them.
        if (!agentId.isNullOrBlank()) body.put("agent", agentId)
        if (!model.isNullOrBlank()) body.put("model", model)
        if (!imageBase64.isNullOrBlank()) body.put("image", imageBase64)
        if (attachments != null && attachments.length() > 0) body.put("attachments", attachments)

        val json = request("/chat", "POST", body)
        val selectedAgent = json.optJSONObject("agent")
        // fallback is true when either fallback or used_fallback is true in the reply.
        ChatResult(
            text = extractText(json),
            model = json.optString("model").takeIf { it.isNotBlank() },
            provider = json.optString("provider").takeIf { it.isNotBlank() },
            requestedModel = json.optString("requested_model").takeIf { it.isNotBlank() },
            fallback = json.optBoolean("fallback", false) || json.optBoolean("used_fallback", false),
            agentId = selectedAgent?.optString("id")?.takeIf { it.isNotBlank() },
            agentName = selectedAgent?.optString("name")?.takeIf { it.isNotBlank() },
            agentCategory = selectedAgent?.optString("category")?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Delegates to chat without attachments and keeps only the reply text; failures pass through
     * unchanged.
     */
    fun chatText(
        message: String,
        history: List<Map<String, String>>,
        model: String?,
        maxTokens: Int,
        temperature: Float,
        imageBase64: String?,
        agentId: String? = null
    ): Result<String> = chat(message, history, model, maxTokens, temperature, imageBase64, agentId = agentId).map { it.text }

    /**
     * Tries, in order, choices[0].message.content, then choices[0].text, then the top-level text,
     * answer, message and content keys, and returns the first non-blank value.
     */
    private fun extractText(j: JSONObject): String {
        j.optJSONArray("choices")?.let { choices ->
            if (choices.length() > 0) {
                val first = choices.optJSONObject(0)
                val message = first?.optJSONObject("message")
                val content = message?.optString("content")
                if (!content.isNullOrBlank()) return content
                val text = first?.optString("text")
                if (!text.isNullOrBlank()) return text
            }
        }
        listOf("text", "answer", "message", "content").forEach { key ->
            val value = j.optString(key)
            if (value.isNotBlank()) return value
        }
        // The throw makes chat return a failed Result instead of a ChatResult with empty text.
        throw IllegalStateException("پاسخ قابل استفاده‌ای از سرور دریافت نشد")
    }

    private fun firstInt(o: JSONObject, vararg keys: String): Int? = keys.firstNotNullOfOrNull { k ->
        if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
    }

    private fun firstLong(o: JSONObject, vararg keys: String): Long? = keys.firstNotNullOfOrNull { k ->
        if (o.has(k) && !o.isNull(k)) o.optLong(k) else null
    }

    /**
     * Returns null for an absent key or JSON null; a present value that is not numeric gives
     * optDouble's NaN rather than null.
     */
    private fun JSONObject.optDoubleNullable(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

    /**
     * Returns null for an absent key or JSON null; a present value that is not numeric gives
     * optInt's 0 rather than null.
     */
    private fun JSONObject.optIntNullable(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
}
