/*
 * Draws a Material 3 bottom bar with Home, Chat and History entries, each showing a text symbol as
 * its icon and a label from tr.
 */
package com.vallerel.ai.navigation

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vallerel.ai.tr

@Composable
fun BottomBar(current: String, onChange: (String) -> Unit) {
    NavigationBar {
        listOf(
            Triple(Routes.Home.route, tr("home"), "⌂"),
            Triple(Routes.Chat.route, tr("chat_nav"), "✉"),
            Triple(Routes.History.route, tr("history"), "↺")
        ).forEach { (route, label, symbol) ->
            NavigationBarItem(
                selected = current == route,
                onClick = { onChange(route) },
                icon = { Text(symbol) },
                label = { Text(label) }
            )
        }
    }
}
