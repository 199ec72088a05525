/*
 * Shows the user's conversations from ChatRepository, narrowed by a search box, and lets them
 * open, start or rename a chat. The list comes from the repository's observed state and is
 * filtered and sorted again on each recomposition. Tapping a card calls onOpen with its id, and
 * the button calls onNew. A long press stores the chat's id and title in local state, which opens
 * a rename dialog. Confirming passes the edited text to ChatRepository.rename and clears that
 * state.
 */
package com.vallerel.ai.ui.history

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vallerel.ai.tr
import com.vallerel.ai.data.Conversation
import com.vallerel.ai.database.ChatRepository

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryScreen(
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit = {},
    onNew: () -> Unit = {}
) {
    // collectAsState recomposes the screen each time the repository emits a new list.
    val conversations by ChatRepository.conversations.collectAsState()
    var query by remember { mutableStateOf("") }
    // A non-null renameId is what shows the rename dialog, and setting it back to null hides it.
    var renameId by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf("") }
    // Non-archived chats matching the query in the title or any message, pinned first, then newest
    val filtered = conversations.filter { !it.archived }.filter {
        // A blank query, whether empty or only whitespace, keeps every non-archived chat.
        query.isBlank() ||
            it.title.contains(query, ignoreCase = true) ||
            it.messages.any { msg -> msg.text.contains(query, ignoreCase = true) }
    }.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt })

    Column(modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(tr("chat_history"), style = MaterialTheme.typography.headlineSmall)
            Button(onClick = onNew) { Text(tr("new_chat")) }
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(vertical = 10.dp), singleLine = true, label = { Text(tr("search_chats")) })
        if (filtered.isEmpty()) Text(tr("no_chats"))
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row's state with its conversation when pinning or a newer
            // updatedAt moves it; LazyColumn requires these keys to be unique.
            items(filtered, key = { it.id }) { c ->
                Card(Modifier.fillMaxWidth().combinedClickable(onClick = { onOpen(c.id) }, onLongClick = { renameId = c.id; renameText = c.title })) {
                    Row(Modifier.padding(14.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // The preview is at most the first 60 characters of the last message,
                            // or an empty string for a chat with no messages.
                            Text(c.messages.lastOrNull()?.text?.take(60) ?: "", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Only the text after the last '-' of the model name is shown, so "a-b-c"
                        // shows "c". A name without '-' shows whole, and null shows nothing.
                        Text(c.modelUsed.orEmpty().substringAfterLast('-'), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
    // The dialog sits outside the Column, so it draws over the list. Confirming renames the chat
    // with renameText exactly as typed.
    renameId?.let { id ->
        AlertDialog(
            onDismissRequest = { renameId = null },
            confirmButton = { TextButton(onClick = {
                ChatRepository.rename(id, renameText); renameId = null
            }) { Text(tr("rename")) } },
            dismissButton = { TextButton(onClick = { renameId = null }) { Text(tr("cancel")) } },
            title = { Text(tr("rename")) },
            text = { OutlinedTextField(renameText, { renameText = it }, singleLine = true) }
        )
    }
}
