package com.vallerel.ai

import com.vallerel.ai.network.AccountStore

// Coroutine block launched from the lifecycle observer to refresh the account
internal suspend fun observerRefresh() {
    // Suspends the calling coroutine until the account refresh completes.
    AccountStore.refresh()
}
