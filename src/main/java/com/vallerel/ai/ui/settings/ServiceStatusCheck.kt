package com.vallerel.ai.ui.settings

import com.vallerel.ai.network.VallerelServerClient

/** 检查服务健康状态，失败时返回不可用状态 */
fun checkServiceStatus(): VallerelServerClient.ServiceStatus {
    val result = VallerelServerClient.health()
    // Any failure becomes an unavailable status; a null message becomes an empty message.
    return result.fold(
        onSuccess = { it },
        onFailure = { VallerelServerClient.ServiceStatus(false, false, message = it.message ?: "") }
    )
}
