package com.vallerel.ai.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr

@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onStartChat: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenProfile: () -> Unit
) {
    Column(
        modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(tr("welcome"), style = MaterialTheme.typography.headlineMedium)
        Text(tr("assistant"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        // Starting a chat is the main action, so it alone is a filled button.
        Button(onClick = onStartChat, modifier = Modifier.fillMaxWidth()) { Text(tr("new_chat")) }
        OutlinedButton(onClick = onOpenHistory, modifier = Modifier.fillMaxWidth()) { Text(tr("chat_history")) }
        OutlinedButton(onClick = onOpenProfile, modifier = Modifier.fillMaxWidth()) { Text(tr("profile")) }
        OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text(tr("settings")) }
    }
}
