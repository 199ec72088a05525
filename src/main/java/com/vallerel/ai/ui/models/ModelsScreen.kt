/*
 * Shows the server's model catalogue with search and filters. On first composition it fetches the
 * models on the IO dispatcher, and keeps the list, loading flag, error and every filter choice in
 * remembered local state. From that state it derives a filtered list that is recomputed only when
 * an input changes. It then renders either the full-screen filter editor or a lazy list with
 * header, filter card, search field, counts and refresh, error, and model rows. Two small helpers
 * draw a category colour dot and build a localized status label.
 */
package com.vallerel.ai.ui.models

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vallerel.ai.i18n.AppStrings
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ModelsScreen(modifier: Modifier = Modifier) {
    // These values are held with remember, so they last across recompositions but start fresh when
    // the screen leaves and re-enters composition.
    var models by remember { mutableStateOf<List<VallerelServerClient.Model>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    var selectedCategories by remember { mutableStateOf<Set<String>>(emptySet()) }
    // ACTIVE is the baseline status: onClear resets to it, and the filter card counts status as an
    // active filter only when it differs from ACTIVE.
    var modelStatusFilter by remember { mutableStateOf(ModelStatusFilter.ACTIVE) }
    var showFilters by remember { mutableStateOf(false) }
    var selectedProviders by remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedCapabilities by remember { mutableStateOf<Set<String>>(emptySet()) }
    // This one scope serves the refresh button's launch and is also handed to every ModelItem.
    val scope = rememberCoroutineScope()
    val settings by AppSettings.state.collectAsState()
    // Keyed on Unit, so this runs once per entry into composition. A failed result leaves the
    // previous models in place and stores the exception message as the error. The refresh button
    // repeats the same steps.
    LaunchedEffect(Unit) { loading = true; error = null; val r = withContext(Dispatchers.IO) { VallerelServerClient.getModels() }; if (r.isSuccess) models = r.getOrDefault(emptyList()); r.exceptionOrNull()?.let { error = it.message }; loading = false }
    // Every input the filter reads is a key, including settings.favoriteModels, so the FAVORITES
    // view updates as soon as a favorite is toggled elsewhere.
    val filtered = remember(models, search, selectedCategories, modelStatusFilter, selectedProviders, selectedCapabilities, settings.favoriteModels) {
        // The query is trimmed, so input of only spaces counts as blank and matches every model.
        val q = search.trim()
        models.filter { m ->
            val statusOk = when (modelStatusFilter) {
                // ACTIVE and INACTIVE split the list purely on the model's selectable flag.
                ModelStatusFilter.ACTIVE -> m.selectable
                ModelStatusFilter.INACTIVE -> !m.selectable
                ModelStatusFilter.ALL -> true
                ModelStatusFilter.FAVORITES -> settings.favoriteModels.contains(m.slug)
            }
            // Case-insensitive substring match on name, slug or provider. For example, the query
            // "GPT" matches slug "gpt-4o".
            val searchOk = q.isBlank() || m.displayName.contains(q, true) || m.slug.contains(q, true) || m.provider.contains(q, true)
            // Categories combine with OR: a model passes if any one of its category slugs is
            // selected. An empty selection imposes no restriction.
            val categoryOk = selectedCategories.isEmpty() || m.categories.any { it.slug in selectedCategories }
            // Providers also combine with OR, but by exact, case-sensitive equality with the
            // model's provider string.
            val providerOk = selectedProviders.isEmpty() || m.provider in selectedProviders
            // A capability matches either by the capability flag or by a category with the same slug
            val capabilityOk = selectedCapabilities.all { key ->
                when (key) {
                    "image" -> m.capabilities.optBoolean("image") || m.categories.any { it.slug.equals("image", true) || it.slug.equals("image_editing", true) }
                    "video" -> m.capabilities.optBoolean("video") || m.capabilities.optBoolean("video_input") || m.categories.any { it.slug.equals("video", true) || it.slug.equals("video_editing", true) }
                    "audio" -> m.capabilities.optBoolean("audio") || m.capabilities.optBoolean("audio_input") || m.categories.any { it.slug.equals("audio", true) }
                    "vision" -> m.capabilities.optBoolean("vision") || m.capabilities.optBoolean("image_input") || m.categories.any { it.slug.equals("vision", true) }
                    "coding" -> m.capabilities.optBoolean("coding") || m.categories.any { it.slug.equals("coding", true) }
                    "reasoning" -> m.capabilities.optBoolean("reasoning") || m.categories.any { it.slug.equals("reasoning", true) }
                    else -> false
                }
            }
            // Unlike categories and providers, capabilities combine with AND through all, so
            // selecting image and coding keeps only models matching both. An empty capability set
            // passes, because all is true on an empty set. Any key outside the six listed never
            // matches.
            statusOk && searchOk && categoryOk && providerOk && capabilityOk
        }
    }
    // While showFilters is true, the editor replaces the list entirely. Its callbacks change the
    // same state, so resultCount reflects each change at once and onApply only closes the editor.
    if (showFilters) {
        // Status travels as the lowercase enum name and is mapped back in onStatusChange, where
        // any unrecognised key falls back to ACTIVE. onClear resets status and the three sets but
        // leaves the search text.
        ModelFiltersScreen(
            modifier = modifier,
            models = models,
            resultCount = filtered.size,
            selectedStatus = modelStatusFilter.name.lowercase(),
            selectedCategories = selectedCategories,
            selectedProviders = selectedProviders,
            selectedCapabilities = selectedCapabilities,
            onStatusChange = { key -> modelStatusFilter = when (key) { "inactive" -> ModelStatusFilter.INACTIVE; "all" -> ModelStatusFilter.ALL; "favorites" -> ModelStatusFilter.FAVORITES; else -> ModelStatusFilter.ACTIVE } },
            onCategoryToggle = { key -> selectedCategories = if (key in selectedCategories) selectedCategories - key else selectedCategories + key },
            onProviderToggle = { provider -> selectedProviders = if (provider in selectedProviders) selectedProviders - provider else selectedProviders + provider },
            onCapabilityToggle = { capability -> selectedCapabilities = if (capability in selectedCapabilities) selectedCapabilities - capability else selectedCapabilities + capability },
            onClear = { modelStatusFilter = ModelStatusFilter.ACTIVE; selectedCategories = emptySet(); selectedProviders = emptySet(); selectedCapabilities = emptySet() },
            onApply = { showFilters = false },
        )
        // Returning here keeps the list below from composing while the editor is shown.
        return
    }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(top = 12.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        item {
            Text(tr("ai_models"), style = MaterialTheme.typography.headlineMedium)
            // This count uses the unfiltered total. The chip further down shows the filtered
            // count.
            Text(tr("models_count", models.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
        }
        // activeFilters adds one per selected category, provider and capability, plus one for a
        // non-ACTIVE status; search is not counted. For example, two categories, one provider and
        // status ALL give 4.
        item { OutlinedCard(Modifier.fillMaxWidth().clickable { showFilters = true }, shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)) { Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.FilterList, null); Spacer(Modifier.width(10.dp)); Column(Modifier.weight(1f)) { Text("فیلترها", style = MaterialTheme.typography.titleMedium); val activeFilters = selectedCategories.size + selectedProviders.size + selectedCapabilities.size + if (modelStatusFilter != ModelStatusFilter.ACTIVE) 1 else 0; val summary = if (activeFilters == 0) "Provider · Category · Capabilities" else "$activeFilters فیلتر فعال"; Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.headlineSmall) } }; Spacer(Modifier.height(10.dp)) }
        item {
            // The trailing clear button exists only while the field has text, and setting search
            // to empty makes it disappear.
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { SearchPlaceholder() },
                leadingIcon = { SearchIcon() },
                trailingIcon = if (search.isNotEmpty()) {
                    {
                        IconButton(onClick = { search = "" }) {
                            ClearSearchIcon()
                        }
                    }
                } else null,
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
        }
        item {
            // Disabling refresh while loading is true prevents a second fetch from starting while
            // one is in progress, including the initial LaunchedEffect load.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { AssistChip(onClick = {}, label = { Text(tr("models_showing", filtered.size, models.size)) }); Spacer(Modifier.weight(1f)); TextButton(onClick = { scope.launch { loading = true; error = null; val r = withContext(Dispatchers.IO) { VallerelServerClient.getModels() }; if (r.isSuccess) models = r.getOrDefault(emptyList()); r.exceptionOrNull()?.let { error = it.message }; loading = false } }, enabled = !loading) { Text(if (loading) tr("loading") else tr("refresh")) } }; Spacer(Modifier.height(6.dp))
        }
        // The error row appears above the models and is cleared at the start of each new load.
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 6.dp)) } }
        // The empty-state message is limited to the favorites view, so other filters with no
        // results just show no rows.
        if (modelStatusFilter == ModelStatusFilter.FAVORITES && filtered.isEmpty()) item { FavoritesEmptyState() }
        // Rows are keyed by a positive id, otherwise by "provider:slug". These keys must be unique
        // within a lazy list.
        items(filtered, key = { if (it.id > 0) it.id else it.provider + ":" + it.slug }) {
            // The current filtered list is passed along with each model.
            ModelItem(it, settings, scope, filtered)
        }
    }
}

/**
 * Draws a 10 dp dot whose colour comes from ModelCategoryStyle.color, given the slug and the
 * optional server colour string.
 */
@Composable fun ModelCategoryCircle(slug: String, name: String, serverColor: String? = null) { Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(ModelCategoryStyle.color(slug, serverColor))) }
/**
 * Joins the localized status and reason with a bullet, as in "status • reason". When the reason
 * label is blank, only the status label is returned.
 */
@Composable internal fun trStatus(status: String, reason: String): String = AppStrings.statusLabel(status).let { base -> AppStrings.reasonLabel(reason).let { reasonText -> if (reasonText.isBlank()) base else "$base • $reasonText" } }
