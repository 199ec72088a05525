/*
 * Keeps one account session for the app: a bearer token in private SharedPreferences and the
 * signed-in user published through a StateFlow. initialize must run first; it either drops the
 * token on a version's first launch or checks it against /auth/me in the background. register and
 * login check input locally, POST to the API and hand the reply to saveSession, which stores the
 * token and publishes the user. Every HTTP call goes through request, which never throws and
 * reports failures as an ApiResult.
 */
package com.vallerel.ai.auth

import android.content.Context
import android.content.SharedPreferences
import com.vallerel.ai.data.User
import com.vallerel.ai.settings.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Account authentication against the backend API.
 *
 * After a successful login only the access_token is kept in SharedPreferences.
 */
object AuthManager {
    private const val PREFS = "vallerel_auth_v2"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_FIRST_INSTALL_HANDLED = "first_install_handled"
    private const val KEY_ONBOARDING_VERSION = "onboarding_version"
    // The system property "vallerel.api.base", read on every request, points runs and tests at a
    // server on this machine instead.
    private val API_BASE: String get() = System.getProperty("vallerel.api.base") ?: "https://api.service.example/api"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class AuthUiState(
        val initializing: Boolean = true,
        val loggedInUser: User? = null
    )

    /**
     * initializing stays true until initialize has either found no token or finished the /auth/me
     * check.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state
    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        // Only the first call does anything, because prefs is assigned only here.
        if (::prefs.isInitialized) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // If the version code can't be read it counts as 0, so it is compared as version 0.
        val currentVersion = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }.getOrDefault(0L)
        val handledVersion = p.getLong(KEY_ONBOARDING_VERSION, -1L)
        // Example: handled version 5, installed version 6 gives true, so a token saved under
        // version 5 is dropped.
        val isFirstInstallForVersion = !p.getBoolean(KEY_FIRST_INSTALL_HANDLED, false) || handledVersion != currentVersion
        if (isFirstInstallForVersion) {
            // First launch of this version: start logged out and record the version as handled.
            p.edit()
                .remove(KEY_TOKEN)
                .putBoolean(KEY_FIRST_INSTALL_HANDLED, true)
                .putLong(KEY_ONBOARDING_VERSION, currentVersion)
                .apply()

            // Forget the previously selected language so it is chosen again.
            AppSettings.clearLanguageForFirstInstall()
        }
        // On a first launch the token is forced to null rather than read back after the edit.
        val token = if (isFirstInstallForVersion) null else p.getString(KEY_TOKEN, null)
        if (token.isNullOrBlank()) {
            _state.value = AuthUiState(initializing = false, loggedInUser = null)
            return
        }
        // Runs on the IO dispatcher, so the method returns before the check ends.
        scope.launch {
            val result = request("/auth/me", "GET", token = token)
            if (result.ok) {
                // Accepts a reply that wraps the user in "user" as well as a bare user object.
                val user = parseUser(result.json.optJSONObject("user") ?: result.json)
                _state.value = AuthUiState(initializing = false, loggedInUser = user)
            } else {
                // Any failed check, including a network error with status 0, discards the stored
                // token.
                p.edit().remove(KEY_TOKEN).apply()
                _state.value = AuthUiState(initializing = false, loggedInUser = null)
            }
        }
    }

    suspend fun register(
        username: String,
        password: String,
        displayName: String
    ): Result<User> = withContext(Dispatchers.IO) {
        val email = username.trim().lowercase()
        if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
            return@withContext Result.failure(Exception("لطفاً یک ایمیل معتبر وارد کنید"))
        }
        // length counts UTF-16 chars, so six is the minimum.
        if (password.length < 6) {
            return@withContext Result.failure(Exception("رمز عبور باید حداقل ۶ کاراکتر باشد"))
        }
        val display = displayName.trim().ifBlank { email.substringBefore("@").ifBlank { email } }
        val body = JSONObject().apply {
            put("name", display)
            put("email", email)
            put("password", password)
            // Falls back to "en" when no language is chosen.
            put("locale", AppSettings.language.value ?: "en")
        }
        val result = request("/auth/register", "POST", body)
        if (!result.ok) return@withContext Result.failure(Exception(result.errorMessage()))
        // If initialize never ran, the prefs access inside saveSession fails and is returned as a
        // failure.
        saveSession(result)
    }

    suspend fun login(username: String, password: String): Result<User> =
        withContext(Dispatchers.IO) {
            val email = username.trim().lowercase()
            if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
                return@withContext Result.failure(Exception("لطفاً یک ایمیل معتبر وارد کنید"))
            }
            val body = JSONObject().apply {
                put("email", email)
                put("password", password)
            }
            val result = request("/auth/login", "POST", body)
            if (!result.ok) return@withContext Result.failure(Exception(result.errorMessage()))
            saveSession(result)
        }

    fun logout() {
        // Before initialize there is no token to remove and state is left alone.
        if (!::prefs.isInitialized) return
        prefs.edit().remove(KEY_TOKEN).apply()
        _state.value = AuthUiState(initializing = false, loggedInUser = null)
    }

    fun accessToken(): String? = if (::prefs.isInitialized) prefs.getString(KEY_TOKEN, null) else null

    fun registerDevice(deviceId: String, appVersion: String) {
        // No-op.
    }

    /**
     * A reply missing "token" or "user" throws inside runCatching and comes back as
     * Result.failure.
     */
    private fun saveSession(result: ApiResult): Result<User> = runCatching {
        val token = result.json.getString("token")
        val user = parseUser(result.json.getJSONObject("user"))
        prefs.edit().putString(KEY_TOKEN, token).apply()
        _state.value = AuthUiState(initializing = false, loggedInUser = user)
        user
    }

    private fun parseUser(o: JSONObject): User {
        // Uses "username" when "email" is blank; createdAt falls back to created_at, then to the
        // current time.
        val email = o.optString("email").ifBlank { o.optString("username") }
        return User(
            email = email,
            displayName = o.optString("name").ifBlank { email },
            createdAt = if (o.has("createdAt")) o.optLong("createdAt") else o.optLong("created_at", System.currentTimeMillis())
        )
    }

    private data class ApiResult(
        val ok: Boolean,
        val json: JSONObject,
        val status: Int,
        val raw: String
    ) {
        /**
         * Message order: "message", then "error", then text picked by status.
         */
        fun errorMessage(): String = json.optString("message").ifBlank {
            json.optString("error").ifBlank {
                if (status == 0) "اتصال به سرور Nova Assistant برقرار نشد" else "خطای سرور ($status)"
            }
        }
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = accessToken()
    ): ApiResult {
        return try {
            val conn = URL(API_BASE + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
            }
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // 3xx bodies are read from inputStream but only 2xx counts as ok; a null errorStream
            // yields an empty raw string.
            val stream = if (status in 200..399) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            // A body that isn't JSON gives an empty JSONObject while raw keeps the text.
            ApiResult(status in 200..299, runCatching { JSONObject(raw) }.getOrDefault(JSONObject()), status, raw)
        } catch (e: Exception) {
            // Status 0 marks a request that threw before a status was read, with the exception
            // message under "error".
            ApiResult(false, JSONObject().put("error", e.message ?: "Network error"), 0, "")
        }
    }
}
