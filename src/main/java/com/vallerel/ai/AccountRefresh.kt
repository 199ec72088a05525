package com.vallerel.ai

import com.vallerel.ai.network.AccountStore

// Coroutine block that refreshes the account
internal suspend fun accountRefresh() {
    // Suspends the calling coroutine until the account refresh completes.
    AccountStore.refresh()
}
