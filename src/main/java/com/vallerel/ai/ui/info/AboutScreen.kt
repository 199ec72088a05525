package com.vallerel.ai.ui.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr

@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(tr("about_us"), style = MaterialTheme.typography.headlineMedium)
        Text(tr("about_intro"), style = MaterialTheme.typography.bodyLarge)
        Text(tr("about_desc"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The same version literal as the drawer's; both must be changed together.
        Text(tr("app_version", "4.9.7"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}
