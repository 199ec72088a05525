/*
 * Declared suspend, so callers need a coroutine or another suspend function.
 */
package com.vallerel.ai.ui.profile

import com.vallerel.ai.network.AccountStore

/** 刷新 [AccountStore] 中的账户信息。 */
suspend fun refreshProfileAccount() {
    AccountStore.refresh()
}
