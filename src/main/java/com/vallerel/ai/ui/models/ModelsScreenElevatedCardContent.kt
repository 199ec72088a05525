/*
 * Renders the body of one model card: a header row with the model's name, optional provider, a
 * favorite toggle and a check mark when selected, then an optional right-aligned row of category
 * circles, then a status line for models that cannot be selected. Favorite state is read from the
 * shared settings state during composition, and toggling is passed back through onToggleFavorite,
 * so the card holds no state of its own.
 */
package com.vallerel.ai.ui.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettingsState

/**
 * The ColumnScope receiver means it must be called inside a column; contentColor tints all text
 * and the favorite icon, but not the check mark.
 */
@Composable
internal fun ColumnScope.ModelsScreenElevatedCardContent(
    model: VallerelServerClient.Model,
    selectable: Boolean,
    contentColor: Color,
    selected: Boolean,
    settings: State<AppSettingsState>,
    onToggleFavorite: (VallerelServerClient.Model) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the name column all width left after the icons, so the favorite and
            // check icons stay pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = model.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    color = contentColor
                )
                // A blank or whitespace-only provider is skipped, leaving the name alone in the
                // header.
                if (model.provider.isNotBlank()) {
                    Text(
                        model.provider,
                        style = MaterialTheme.typography.labelMedium,
                        color = contentColor.copy(alpha = 0.88f)
                    )
                }
            }
            // Favorites are matched by slug, and reading settings.value here makes the icon
            // recompose whenever the favorite set changes.
            val isFavorite = settings.value.favoriteModels.contains(model.slug)
            IconButton(
                onClick = { onToggleFavorite(model) },
                modifier = Modifier.size(30.dp)
            ) {
                ModelFavoriteIcon(isFavorite = isFavorite, tint = contentColor)
            }
            // The 8dp spacer and check mark appear only for the selected card, and the check is
            // always near-white whatever contentColor is.
            if (selected) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = tr("select"),
                    modifier = Modifier.size(22.dp),
                    tint = Color.White.copy(alpha = 0.95f)
                )
            }
        }
        if (model.categories.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                model.categories.forEach { category ->
                    ModelCategoryCircle(
                        category.slug,
                        category.displayName,
                        category.color
                    )
                    // Gap between circles, none after the last category
                    if (category != model.categories.lastOrNull()) Spacer(Modifier.width(5.dp))
                }
            }
        }
        // Only unselectable models show this line, which passes both status and statusReason to
        // trStatus for the text.
        if (!selectable) {
            Text(
                text = trStatus(model.status, model.statusReason),
                style = MaterialTheme.typography.bodySmall,
                color = contentColor.copy(alpha = 0.92f)
            )
        }
    }
}
