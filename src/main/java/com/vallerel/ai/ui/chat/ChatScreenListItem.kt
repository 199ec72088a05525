/*
 * Lays out a model entry as a full-width Material 3 list item and hands its headline, supporting
 * and trailing slots to separate composables.
 */
package com.vallerel.ai.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettingsState

// Card content for one model entry in the model picker.
@Composable
internal fun ColumnScope.ChatScreenListItem(
    available: Boolean,
    model: VallerelServerClient.Model,
    providerColor: Long,
    settings: State<AppSettingsState>
) {
    // The transparent container lets the surrounding card's background show through. Availability
    // feeds the headline and the supporting content, and only the trailing slot reads settings.
    ListItem(
        headlineContent = { ModelHeadline(available = available, model = model, providerColor = providerColor) },
        modifier = Modifier.fillMaxWidth(),
        supportingContent = { ModelSupportingContent(model = model, available = available) },
        trailingContent = { ModelTrailingContent(model = model, settings = settings) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}
