package com.vallerel.ai

import androidx.compose.runtime.MutableState
import com.vallerel.ai.network.VallerelServerClient

// On failure keeps the config currently held in the state
private fun remoteConfigOrFallback(remoteConfigState: MutableState<VallerelServerClient.RemoteConfig>): VallerelServerClient.RemoteConfig {
    val remoteConfig = VallerelServerClient.getRemoteConfig()
    // The error is discarded; the state is only read here, never updated.
    return remoteConfig.getOrElse {
        remoteConfigState.value
    }
}
