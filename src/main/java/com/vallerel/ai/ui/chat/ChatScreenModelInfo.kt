/*
 * Builds the secondary text under a model entry, a column with up to three parts. The model slug
 * always comes first. A row of small colored squares follows, one per category, when the model has
 * any categories. An error-colored status line comes last, when the caller marks the model as
 * unavailable. Square colors come from ModelCategoryStyle, keyed by category slug. The status text
 * comes from trStatus, using the model's status and status reason.
 */
package com.vallerel.ai.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.ui.models.ModelCategoryStyle
import com.vallerel.ai.ui.models.trStatus

@Composable
internal fun ModelSupportingContent(
    model: VallerelServerClient.Model,
    available: Boolean,
) {
    Column {
        Text(
            text = model.slug,
            style = MaterialTheme.typography.bodySmall,
        )
        // The row and its 5dp top padding are left out entirely when there are no categories, so
        // no empty gap appears under the slug.
        if (model.categories.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Squares follow the order of the list, and a duplicate category gives a duplicate
                // square. For example, three categories make a row 38dp wide: 3 × 10dp plus 2 ×
                // 4dp of spacing.
                model.categories.forEach { category ->
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(
                                color = ModelCategoryStyle.color(category.slug),
                                shape = RoundedCornerShape(2.dp),
                            ),
                    )
                }
            }
        }
        // Whether the status line shows depends only on the available flag from the caller, not on
        // the value of model.status.
        if (!available) {
            Text(
                text = trStatus(model.status, model.statusReason),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
