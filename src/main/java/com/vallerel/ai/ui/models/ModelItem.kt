/*
 * Draws one model as a card whose colours show whether it is the selected model and whether it can
 * be chosen, plus the small icons and texts of the model search field, the favourite star and the
 * empty favourites list. A tap on a card writes the slug to AppSettings at once and then saves it
 * on the server in a coroutine on the IO dispatcher, so the card turns selected before the network
 * call ends. The card's inner content comes from ModelsScreenElevatedCardContent, which gets the
 * settings as a State and the favourite toggle as a callback keyed by slug.
 */
package com.vallerel.ai.ui.models

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.settings.AppSettingsState
import com.vallerel.ai.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One model card. Tapping a selectable model makes it the selected one, here and on the server;
 * an unavailable model can't be tapped. The star toggles the favourite.
 */
@Composable
fun ModelItem(
    model: VallerelServerClient.Model,
    settings: AppSettingsState,
    scope: CoroutineScope,
    filtered: List<VallerelServerClient.Model>
) {
    // The State always holds the latest settings passed in, so the card content reads current
    // values such as favourites instead of the copy captured when it was first composed.
    val settingsState = rememberUpdatedState(settings)
    // Selection is a plain slug match, so any model object carrying the selected slug is drawn as
    // selected.
    val selected = settings.selectedModel == model.slug
    // Selected cards are filled with the primary colour; unavailable ones are dimmed.
    val containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerLow
    // Order matters: a model that is selected but no longer selectable still takes onPrimary,
    // because the first branch wins before the selectable check.
    val contentColor = when {
        selected -> MaterialTheme.colorScheme.onPrimary
        model.selectable -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    }
    // The disabled colour is set to the same container colour so that an unselectable card keeps
    // its normal surface, while enabled = false keeps onClick from running.
    ElevatedCard(
        onClick = {
            AppSettings.setSelectedModel(model.slug)
            scope.launch(Dispatchers.IO) { VallerelServerClient.saveSelectedModel(model.slug) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = model.selectable,
        colors = CardDefaults.elevatedCardColors(containerColor = containerColor, disabledContainerColor = containerColor)
    ) {
        // The favourite callback receives a model and passes only its slug on, the same key used
        // for selection.
        ModelsScreenElevatedCardContent(
            model = model,
            selectable = model.selectable,
            contentColor = contentColor,
            selected = selected,
            settings = settingsState,
            onToggleFavorite = { AppSettings.toggleFavoriteModel(it.slug) }
        )
    }
    // The gap separates cards; the last card of the list needs none.
    if (model != filtered.lastOrNull()) Spacer(Modifier.height(10.dp))
}

@Composable
fun SearchPlaceholder() {
    Text(tr("search_models"))
}

@Composable
fun SearchIcon() {
    // A null description lets accessibility services skip this decorative icon.
    Icon(Icons.Default.Search, contentDescription = null)
}

@Composable
fun ClearSearchIcon() {
    // This icon carries a description, so accessibility services announce it, unlike the search
    // icon.
    Icon(Icons.Default.Clear, contentDescription = tr("cancel"))
}

@Composable
fun ModelFavoriteIcon(isFavorite: Boolean, tint: Color) {
    // Icon and description switch on the same flag, so what is announced matches the action a tap
    // would take.
    Icon(
        imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = if (isFavorite) tr("remove_from_favorites") else tr("add_to_favorites"),
        tint = tint
    )
}

@Composable
fun FavoritesEmptyState() {
    // The hint takes the onSurfaceVariant colour with 12dp of vertical padding, set apart from the
    // model cards.
    Text(
        tr("favorite_models_empty"),
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
