/*
 * Holds app settings as one immutable value; every field has a default, so AppSettingsState()
 * gives the starting state, and changes go through copy, with equality compared field by field.
 */
package com.vallerel.ai.settings

data class AppSettingsState(
    val language: String = "en",
    val themeMode: String = "system",
    val dynamicColor: Boolean = true,
    val chatBackgroundMode: String = "static1",
    val chatHistoryEnabled: Boolean = true,
    val showMessageTime: Boolean = false,
    val autoScroll: Boolean = true,
    val sendEnabled: Boolean = true,
    val appLockEnabled: Boolean = false,
    val voiceInputEnabled: Boolean = true,
    val ttsEnabled: Boolean = false,
    val temperature: Float = 0.7f,
    val maxResponseLength: Float = 2048f,
    val reducedMotion: Boolean = false,
    val selectedModel: String? = null,
    val favoriteModels: Set<String> = emptySet()
)
