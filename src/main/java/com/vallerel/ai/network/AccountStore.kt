package com.vallerel.ai.network

import android.util.Log
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.settings.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One source of truth for the logged-in user's server-side account.
 */
object AccountStore {

    private val _account = MutableStateFlow<VallerelServerClient.Account?>(null)
    val account: StateFlow<VallerelServerClient.Account?> = _account.asStateFlow()

    suspend fun refresh() {
        // Local fallback so the account isn't empty when the server call fails.
        val local = AuthManager.state.value.loggedInUser
        // Seeds a placeholder only when nothing is held yet, so a server account fetched earlier
        // is never replaced by local data. The plan reads "free" until the server answers.
        if (_account.value == null && local != null) {
            _account.value = VallerelServerClient.Account(
                username = local.username, email = local.username, displayName = local.displayName, plan = "free"
            )
        }

        // On failure the current value stays, whether that is the placeholder or the last server
        // account.
        VallerelServerClient.getAccount()
            .onSuccess { acc ->
                _account.value = acc
                // Adopt the server's selected model on this device.
                acc.selectedModel?.let { AppSettings.setSelectedModelFromServer(it) }
            }
            .onFailure { e ->
                Log.e("AccountStore", "getAccount failed: ${e.message}", e)
            }
    }

    fun clear() {
        _account.value = null
    }
}
