package com.vallerel.ai.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr
import com.vallerel.ai.ui.settings.appLanguages

/**
 * First-start language choice: one language is chosen from the list that settings offer, and
 * continue hands its code on. Until then the texts stay in the default language.
 */
@Composable
fun LanguageSelectionScreen(selected: String, onSelect: (String) -> Unit) {
    var chosen by remember { mutableStateOf(selected) }
    // The list scrolls between the title and the continue button, which stay in view.
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(tr("choose_language"), style = MaterialTheme.typography.headlineMedium)
        LazyColumn(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(appLanguages) { (code, name) ->
                Row(Modifier.fillMaxWidth().clickable { chosen = code }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(chosen == code, onClick = { chosen = code })
                    Text(name)
                }
            }
        }
        Button(onClick = { onSelect(chosen) }, modifier = Modifier.fillMaxWidth()) {
            Text(tr("continue"))
        }
    }
}
