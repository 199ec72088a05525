/*
 * Shows a menu screen with a localized heading and subtitle, followed by three full-width buttons.
 * Each button passes a route string to the caller's onNavigate instead of navigating by itself, so
 * the host decides what each route opens.
 */
package com.vallerel.ai.ui.advanced

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallerel.ai.navigation.Routes
import com.vallerel.ai.tr

/**
 * The caller's modifier applies only to the outer Column; the buttons build their own from a fresh
 * Modifier.
 */
@Composable
fun AdvancedScreen(
    modifier: Modifier = Modifier,
    onNavigate: (String) -> Unit,
) {
    // spacedBy puts a fixed 12 dp gap between consecutive children, with none added before the
    // first or after the last.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = tr("advanced_ai"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = tr("advanced_ai_subtitle"),
            style = MaterialTheme.typography.bodyMedium,
        )

        // The buttons appear top to bottom as models, agents, then tools.
        OutlinedButton(
            onClick = { onNavigate(Routes.Models.route) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(tr("ai_models"))
        }

        OutlinedButton(
            onClick = { onNavigate(Routes.Agent.route) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(tr("agents"))
        }

        OutlinedButton(
            onClick = { onNavigate(Routes.Tools.route) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(tr("agent_tools"))
        }
    }
}
