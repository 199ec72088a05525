/*
 * Keeps the app's settings in memory as observable state and saves them to a per-user preferences
 * file. initialize must run first to capture the context and load the device-wide language;
 * bindUser then picks that user's file and loads it. Until a user is bound, update, reset and
 * setSelectedModelFromServer change nothing. The language is written to both the device-wide file
 * and the per-user file, so it survives switching users and logging out.
 */
package com.vallerel.ai.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppSettings {
    /**
     * Per-user file name is this prefix plus the username, e.g. "u1" gives
     * "vallerel_settings_v30_u1".
     */
    private const val PREFIX = "vallerel_settings_v30"
    private const val GLOBAL_PREFS = "vallerel_global_v2"
    private const val KEY_LANGUAGE = "language"

    private var appContext: Context? = null
    private var boundUser: String? = null
    /**
     * Null means no user is bound; the write paths check it before touching state.
     */
    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(AppSettingsState())
    val state: StateFlow<AppSettingsState> = _state.asStateFlow()

    private val _language = MutableStateFlow<String?>(null)
    val language: StateFlow<String?> = _language.asStateFlow()

    fun initialize(context: Context) {
        appContext = context.applicationContext
        val global = context.applicationContext.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE)
        _language.value = global.getString(KEY_LANGUAGE, null)
    }

    fun bindUser(username: String) {
        val ctx = appContext ?: return
        // Rebinding the same user is skipped so in-memory state isn't reloaded from disk.
        if (boundUser == username && prefs != null) return
        boundUser = username
        prefs = ctx.getSharedPreferences("${PREFIX}_$username", Context.MODE_PRIVATE)
        _state.value = read()
    }

    fun setLanguage(code: String) {
        // A blank code is stored as "en".
        val safe = code.ifBlank { "en" }
        appContext?.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_LANGUAGE, safe)?.apply()
        prefs?.edit()?.putString(KEY_LANGUAGE, safe)?.apply()
        _language.value = safe
        _state.value = _state.value.copy(language = safe)
    }

    /**
     * Only the device-wide copy is removed; the state is reset to defaults in memory without
     * saving, even while a user is bound.
     */
    fun clearLanguageForFirstInstall() {
        appContext?.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE)
            ?.edit()?.remove(KEY_LANGUAGE)?.apply()
        _language.value = null
        _state.value = AppSettingsState(language = "en")
    }

    fun unbind() {
        boundUser = null
        prefs = null
        // Falls back to defaults but keeps the device language, or "en" if none is set.
        _state.value = AppSettingsState(language = _language.value ?: "en")
    }

    /**
     * The transform receives the current state, and the whole result is saved, not just the
     * changed field.
     */
    fun update(transform: (AppSettingsState) -> AppSettingsState) {
        if (prefs == null) return
        val next = transform(_state.value)
        _state.value = next
        save(next)
    }

    /** Records the model the user picked (raw slug). */
    fun setSelectedModel(model: String?) = update { it.copy(selectedModel = model) }

    /** Whether the model slug is among the favorited ones. */
    fun isFavoriteModel(slug: String): Boolean = _state.value.favoriteModels.contains(slug)

    /**
     * Adds the slug if absent and removes it if present, e.g. {"a","b"} toggled with "a" gives
     * {"b"}.
     */
    fun toggleFavoriteModel(slug: String) = update { s ->
        val next = if (s.favoriteModels.contains(slug)) s.favoriteModels - slug else s.favoriteModels + slug
        s.copy(favoriteModels = next)
    }

    /** Applies the server's selected_model to this device. */
    fun setSelectedModelFromServer(model: String?) {
        // Null or blank is ignored, so a server with no choice never clears the local pick; only
        // the one key is written.
        if (model.isNullOrBlank() || prefs == null) return
        _state.value = _state.value.copy(selectedModel = model)
        prefs?.edit()?.putString("selected_model", model)?.apply()
    }

    fun reset() {
        if (prefs == null) return
        val lang = _language.value ?: "en"
        // The editor applies clear before any puts, so the language written in the same chain
        // survives.
        prefs?.edit()?.clear()?.putString(KEY_LANGUAGE, lang)?.apply()
        _state.value = AppSettingsState(language = lang)
    }

    private fun read(): AppSettingsState {
        // bindUser sets prefs before it calls read, so that path never throws.
        val p = prefs ?: throw UninitializedPropertyAccessException("prefs")
        return AppSettingsState(
            language = p.getString(KEY_LANGUAGE, _language.value ?: "en")
                ?: "en",
            themeMode = p.getString("theme_mode", "system") ?: "system",
            dynamicColor = p.getBoolean("dynamic_color", true),
            chatBackgroundMode = p.getString("chat_background_mode", "static1") ?: "static1",
            chatHistoryEnabled = p.getBoolean("chat_history", true),
            showMessageTime = p.getBoolean("show_message_time", false),
            autoScroll = p.getBoolean("auto_scroll", true),
            sendEnabled = p.getBoolean("send_enabled", true),
            appLockEnabled = p.getBoolean("app_lock_enabled", false),
            voiceInputEnabled = p.getBoolean("voice_input_enabled", true),
            ttsEnabled = p.getBoolean("tts_enabled", false),
            temperature = p.getFloat("temperature", 0.7f),
            maxResponseLength = p.getFloat("max_response_length", 2048f),
            reducedMotion = p.getBoolean("reduced_motion", false),
            selectedModel = p.getString("selected_model", null),
            favoriteModels = p.getStringSet("favorite_models", emptySet()) ?: emptySet()
        )
    }

    /**
     * A null selectedModel passed to putString removes that key from the file.
     */
    private fun save(s: AppSettingsState) {
        prefs?.edit()
            ?.putString(KEY_LANGUAGE, s.language)
            ?.putString("theme_mode", s.themeMode)
            ?.putBoolean("dynamic_color", s.dynamicColor)
            ?.putString("chat_background_mode", s.chatBackgroundMode)
            ?.putBoolean("chat_history", s.chatHistoryEnabled)
            ?.putBoolean("show_message_time", s.showMessageTime)
            ?.putBoolean("auto_scroll", s.autoScroll)
            ?.putBoolean("send_enabled", s.sendEnabled)
            ?.putBoolean("app_lock_enabled", s.appLockEnabled)
            ?.putBoolean("voice_input_enabled", s.voiceInputEnabled)
            ?.putBoolean("tts_enabled", s.ttsEnabled)
            ?.putFloat("temperature", s.temperature)
            ?.putFloat("max_response_length", s.maxResponseLength)
            ?.putBoolean("reduced_motion", s.reducedMotion)
            ?.putString("selected_model", s.selectedModel)
            ?.putStringSet("favorite_models", s.favoriteModels)
            ?.apply()
    }
}
