/*
 * Fetches the remote config, falling back to a default RemoteConfig when the call fails.
 */
package com.vallerel.ai

import com.vallerel.ai.network.VallerelServerClient

internal fun remoteConfigOrDefault(): VallerelServerClient.RemoteConfig {
    return VallerelServerClient.getRemoteConfig().getOrDefault(VallerelServerClient.RemoteConfig())
}
