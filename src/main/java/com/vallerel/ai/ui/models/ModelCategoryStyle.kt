/*
 * Picks a color for each server-provided model category and draws a horizontally scrolling row of
 * filter chips for the categories. ModelCategoryFilterRow draws an "All" chip and then one
 * ModelCategoryChip per category. Each chip asks ModelCategoryStyle.color for its base color,
 * which tries the server's color string first, then the built-in slug table, then the theme
 * primary. Selection state belongs to the caller: the row reads a set of selected slugs and
 * reports taps through onToggle and onClear.
 */
package com.vallerel.ai.ui.models

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallerel.ai.network.VallerelServerClient

/**
 * Color + chip rendering for server-provided model categories.
 */
object ModelCategoryStyle {
    /**
     * Keys are lowercase slugs, and lookups lowercase the slug first, so "Coding" finds the
     * "coding" entry; any slug not listed falls back to the theme primary.
     */
    val colors: Map<String, Color> = mapOf(
        "general"     to Color(0xFFFFFFFF),
        "reasoning"   to Color(0xFF8B5CF6),
        "coding"      to Color(0xFF22C55E),
        "math"        to Color(0xFF3B82F6),
        "science"     to Color(0xFFF59E0B),
        "research"    to Color(0xFF06B6D4),
        "writing"     to Color(0xFFEC4899),
        "translation" to Color(0xFF14B8A6),
        "vision"      to Color(0xFFF97316),
        "documents"   to Color(0xFFA855F7),
        "data"        to Color(0xFF84CC16),
        "business"    to Color(0xFFEAB308),
        "legal"       to Color(0xFFEF4444),
        "medical"     to Color(0xFF06B6D4),
        "engineering" to Color(0xFF64748B),
        "creative"    to Color(0xFFF43F5E),
        "agent"       to Color(0xFF6366F1),
        "audio"       to Color(0xFF10B981),
    )

    @Composable
    fun color(slug: String, serverColor: String? = null): Color {
        if (!serverColor.isNullOrBlank()) {
            // A string that parseColor rejects throws, and runCatching swallows the throw so the
            // slug table is used instead; a successful parse returns from color straight out of
            // the inline lambda.
            runCatching { return Color(android.graphics.Color.parseColor(serverColor)) }
        }
        return colors[slug.lowercase()] ?: MaterialTheme.colorScheme.primary
    }
}

@Composable
fun ModelCategoryChip(
    name: String,
    slug: String,
    serverColor: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val base = ModelCategoryStyle.color(slug, serverColor)
    // General keeps the neutral onSurface text color; other categories use their own color.
    val textColor = if (slug.equals("general", ignoreCase = true))
        MaterialTheme.colorScheme.onSurface else base
    // The unselected background is the base color at 8% alpha and the selected background is the
    // same color at 20%; the label color is the same in both states.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(name, fontWeight = FontWeight.Bold) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = base.copy(alpha = 0.08f),
            labelColor = textColor,
            selectedContainerColor = base.copy(alpha = 0.20f),
            selectedLabelColor = textColor,
        ),
    )
}

@Composable
fun ModelCategoryFilterRow(
    categories: List<VallerelServerClient.Category>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This chip shows as selected exactly when the selected set is empty, and tapping it
        // leaves the clearing to onClear.
        FilterChip(
            selected = selected.isEmpty(),
            onClick = onClear,
            label = { Text("All", fontWeight = FontWeight.Bold) },
        )
        // Chips appear in list order, and a chip counts as selected when its slug is in the set,
        // so two categories with the same slug toggle together.
        categories.forEach { cat ->
            ModelCategoryChip(
                name = cat.displayName,
                slug = cat.slug,
                serverColor = cat.color,
                selected = cat.slug in selected,
                onClick = { onToggle(cat.slug) },
            )
        }
    }
}
