/*
 * Draws a star button for one model that shows whether its slug is in the favorite models of the
 * settings state, and toggles that membership through AppSettings when tapped. The button holds no
 * state of its own: what it shows comes only from the settings passed in.
 */
package com.vallerel.ai.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.settings.AppSettingsState
import com.vallerel.ai.tr

@Composable
internal fun ModelTrailingContent(
    model: VallerelServerClient.Model,
    settings: State<AppSettingsState>,
) {
    // Reading settings.value during composition lets Compose redraw this button whenever a new
    // settings state is published.
    val isFavorite = settings.value.favoriteModels.contains(model.slug)

    // The click does not change isFavorite directly; the icon, label and tint switch only after
    // the toggled settings reach this state again.
    IconButton(onClick = { AppSettings.toggleFavoriteModel(model.slug) }) {
        Icon(
            imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = if (isFavorite) tr("remove_from_favorites") else tr("add_to_favorites"),
            tint = if (isFavorite) Color(0xFFFFD54F) else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
