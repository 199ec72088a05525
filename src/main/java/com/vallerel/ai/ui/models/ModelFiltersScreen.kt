/*
 * Builds a full-screen, vertically scrolling filter panel for a list of models. It takes provider
 * and category chip options from the given models and shows a result count passed in by the
 * caller. It then draws four chip rows: status, provider, category and capability. The screen
 * keeps no filter state of its own: it reads every selection from parameters and reports every tap
 * through a callback. The caller must therefore update the selected values and recompose before
 * any chip changes. FilterChipRow draws each row, and for providers and categories it picks an
 * accent colour from a palette indexed by chip position.
 */
package com.vallerel.ai.ui.models

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr
import com.vallerel.ai.network.VallerelServerClient

@Composable
fun ModelFiltersScreen(
    modifier: Modifier = Modifier,
    models: List<VallerelServerClient.Model>,
    resultCount: Int,
    selectedStatus: String,
    selectedCategories: Set<String>,
    selectedProviders: Set<String>,
    selectedCapabilities: Set<String>,
    onStatusChange: (String) -> Unit,
    onCategoryToggle: (String) -> Unit,
    onProviderToggle: (String) -> Unit,
    onCapabilityToggle: (String) -> Unit,
    onClear: () -> Unit,
    onApply: () -> Unit
) {
    // The system back action calls onApply, as do the top arrow icon and the show-results button,
    // so all three exits go through the same callback.
    BackHandler(onBack = onApply)
    // Categories from every model are flattened and deduplicated by slug, keeping the first
    // occurrence's display name, then ordered by display name; for example, two models both tagged
    // with the same slug yield a single chip.
    val categories = models
        .flatMap { it.categories }
        .distinctBy { it.slug }
        .sortedBy { it.displayName }
    // Blank provider strings are dropped so no empty chip appears; duplicates collapse and the
    // rest sort in natural String order, which is case-sensitive (uppercase letters sort before
    // lowercase).
    val providers = models.map { it.provider }.filter { it.isNotBlank() }.distinct().sorted()
    // Capability slugs are a fixed list, independent of the models; this order is the chip order
    // on screen.
    val capabilities = listOf("image", "vision", "audio", "video", "reasoning", "coding")

    // The column scrolls vertically while each chip row scrolls horizontally on its own, so long
    // provider or category lists extend their row instead of wrapping.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onApply) {
                Icon(Icons.Default.ArrowForward, contentDescription = tr("back"))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "فیلتر مدل\u200cها",
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = "مدل موردنظر خود را دقیق\u200cتر پیدا کنید",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(Icons.Default.FilterList, contentDescription = null)
        }

        Text(
            text = "نتیجه فیلتر",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // resultCount is shown as given; nothing here derives it from models or from the current
        // selections.
        Text(
            text = "$resultCount مدل",
            modifier = Modifier
                .padding(top = 8.dp)
                .border(1.dp, Color(0xFF39FF14), RoundedCornerShape(8.dp))
                .padding(horizontal = 18.dp, vertical = 8.dp)
                .align(Alignment.CenterHorizontally),
            color = Color(0xFF39FF14),
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
        )

        FilterSectionTitle(text = "وضعیت", modifier = Modifier.padding(top = 18.dp))
        // Status is single-select: wrapping selectedStatus in a one-element set highlights only
        // the chip whose key equals it. A tap reports that key to onStatusChange, and a value
        // matching none of the four keys highlights no chip.
        FilterChipRow(
            items = listOf(
                "active" to tr("active"),
                "inactive" to tr("inactive"),
                "favorites" to "⭐ Favorites",
                "all" to tr("all")
            ),
            selected = setOf(selectedStatus),
            onToggle = { onStatusChange(it) }
        )

        FilterSectionTitle(text = "Provider", modifier = Modifier.padding(top = 18.dp))
        // Providers use the same string as both key and label.
        FilterChipRow(
            items = providers.map { it to it },
            selected = selectedProviders,
            onToggle = onProviderToggle,
            colorMode = FilterChipColorMode.PROVIDER
        )

        FilterSectionTitle(text = "Category", modifier = Modifier.padding(top = 18.dp))
        // Keys are category slugs while chips show displayName, so selectedCategories must hold
        // slugs for chips to appear selected.
        FilterChipRow(
            items = categories.map { it.slug to it.displayName },
            selected = selectedCategories,
            onToggle = onCategoryToggle,
            colorMode = FilterChipColorMode.CATEGORY
        )

        FilterSectionTitle(text = "قابلیت\u200cها", modifier = Modifier.padding(top = 18.dp))
        // With no colorMode passed, capability chips fall back to DEFAULT and use the stock
        // FilterChip colours.
        FilterChipRow(
            items = capabilities.map { it to capabilityLabel(it) },
            selected = selectedCapabilities,
            onToggle = onCapabilityToggle
        )

        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the row width equally; onClear is passed straight
            // through, so whether the screen stays open after clearing is up to the caller.
            OutlinedButton(
                onClick = onClear,
                modifier = Modifier.weight(1f)
            ) {
                Text("پاک کردن فیلترها")
            }
            Button(
                onClick = onApply,
                modifier = Modifier.weight(1f)
            ) {
                Text("نمایش نتایج")
            }
        }
    }
}

@Composable
private fun FilterSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Renders one chip per (key, label) pair. A chip counts as selected when its key is in selected,
 * and a tap passes the key to onToggle, leaving any add/remove logic to the caller.
 */
@Composable
private fun FilterChipRow(
    items: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    colorMode: FilterChipColorMode = FilterChipColorMode.DEFAULT
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The index is the chip's position in items, so a chip's colour follows its sorted
        // position and can change when the option list changes.
        items.forEachIndexed { index, (slug, label) ->
            // Accent colour cycles through a fixed palette by chip position
            val accent = when (colorMode) {
                FilterChipColorMode.PROVIDER -> providerChipColor(index)
                FilterChipColorMode.CATEGORY -> categoryChipColor(index)
                FilterChipColorMode.DEFAULT -> null
            }
            FilterChip(
                selected = slug in selected,
                onClick = { onToggle(slug) },
                label = { Text(label) },
                colors = if (accent == null) {
                    FilterChipDefaults.filterChipColors()
                } else {
                    FilterChipDefaults.filterChipColors(
                        containerColor = accent.copy(alpha = 0.16f),
                        labelColor = accent,
                        selectedContainerColor = accent,
                        selectedLabelColor = Color.Black,
                        selectedLeadingIconColor = Color.Black
                    )
                }
            )
        }
    }
}

/**
 * This palette holds six colours and the index wraps with modulo, so the seventh provider (index
 * 6) reuses index 0's colour. Indices from forEachIndexed are non-negative, which keeps the modulo
 * within range.
 */
private fun providerChipColor(index: Int): Color {
    val colors = listOf(
        Color(0xFF00E5FF),
        Color(0xFFB388FF),
        Color(0xFFFFB300),
        Color(0xFF69F0AE),
        Color(0xFFFF80AB),
        Color(0xFFFF6E40)
    )
    return colors[index % colors.size]
}

/**
 * This palette holds eight colours and wraps the same way; for example, index 10 maps to 10 % 8 =
 * 2.
 */
private fun categoryChipColor(index: Int): Color {
    val colors = listOf(
        Color(0xFF00E5FF),
        Color(0xFF7C4DFF),
        Color(0xFFFFC107),
        Color(0xFF00C853),
        Color(0xFFFF4081),
        Color(0xFFFF6D00),
        Color(0xFF40C4FF),
        Color(0xFFE040FB)
    )
    return colors[index % colors.size]
}

/**
 * Maps each of the six fixed capability slugs to its display label; any other slug falls back to
 * the raw slug text.
 */
private fun capabilityLabel(slug: String): String = when (slug) {
    "coding" -> "💻 کدنویسی"
    "vision" -> "👁 بینایی"
    "reasoning" -> "🧠 استدلال"
    "audio" -> "🎧 صوت"
    "image" -> "🖼 تصویر"
    "video" -> "🎬 ویدیو"
    else -> slug
}
