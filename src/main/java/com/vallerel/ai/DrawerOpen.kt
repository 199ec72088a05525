/*
 * Suspending helper that animates the given navigation drawer open.
 */
package com.vallerel.ai

import androidx.compose.material3.DrawerState

internal suspend fun drawerOpen(drawerState: DrawerState) {
    drawerState.open()
}
