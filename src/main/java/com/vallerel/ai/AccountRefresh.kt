package com.vallerel.ai

import com.vallerel.ai.network.AccountStore

// Coroutine block that refreshes the account
internal suspend fun accountRefresh() {
    // Suspends until the refresh finishes; it has the same effect as observerRefresh.
    AccountStore.refresh()
}
