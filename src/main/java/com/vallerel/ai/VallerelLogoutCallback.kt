/*
 * Packages the five state holders that logoutToAuth resets into a no-argument function object for
 * screens to call. Each call forwards the same references, so the reset lands in the state
 * remembered by VALLERELApp.
 */
package com.vallerel.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class VallerelLogoutCallback(
    private val backStack: SnapshotStateList<String>,
    private val initializedForUser: MutableState<String?>,
    private val selectedAgentId: MutableState<String?>,
    private val pageState: MutableState<String>,
    private val authScreen: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        logoutToAuth(
            backStack = backStack,
            initializedForUser = initializedForUser,
            selectedAgentId = selectedAgentId,
            pageState = pageState,
            authScreen = authScreen,
        )
    }
}
