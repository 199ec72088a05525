/*
 * Function object that binds the back stack and page state, so screens navigate by route alone.
 */
package com.vallerel.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class VallerelNavigateCallback(
    private val backStack: SnapshotStateList<String>,
    private val pageState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navigate(backStack, pageState, route)
    }
}
