package com.vallerel.ai

import androidx.compose.material3.DrawerState

/**
 * Must run in a coroutine; close() suspends until the drawer animation ends.
 */
internal suspend fun drawerCloseAgain(drawerState: DrawerState) {
    drawerState.close()
}
