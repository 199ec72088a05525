/*
 * Renders a Compose screen where the user queues workspace file operations (create folder, delete,
 * rename, move) as requests and then confirms or cancels each one. Which action buttons appear
 * depends on the capabilities ToolAccess grants for the account's plan, read from AccountStore,
 * with "free" used when there is no account or plan. Each button resolves the typed paths against
 * the registry's workspace directory, wraps them in a ToolRequest with a fresh UUID and passes it
 * to ToolRegistry.request. Each pending card offers confirm, which calls approve and shows the
 * returned message, and cancel. The local pending list is only a snapshot, so it is re-read from
 * the registry after every request, approve or cancel.
 */
package com.vallerel.ai.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.tools.ToolAccess
import com.vallerel.ai.tools.ToolRegistry
import com.vallerel.ai.tools.ToolRequest
import com.vallerel.ai.tr
import java.io.File
import java.util.UUID

/**
 * Keeps its own text, message and pending state in remember, so the screen holds no state outside
 * the registry and AccountStore.
 */
@Composable
fun ToolsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so the same registry instance survives recompositions and is rebuilt only
    // when the Context changes.
    val registry = remember(context) { ToolRegistry(context) }
    val account by AccountStore.account.collectAsState()
    // Lowercasing lets "PRO" and "pro" pick the same capability set. A null account or a null plan
    // both fall back to "free".
    val currentPlan = account?.plan?.lowercase() ?: "free"
    // Recomputed only when the normalised plan string changes, not on every recomposition.
    val allowedTools = remember(currentPlan) { ToolAccess.allowedCapabilities(currentPlan) }
    val canCreateFolder = ToolAccess.Capability.CREATE_FOLDER in allowedTools
    val canDeleteFile = ToolAccess.Capability.DELETE_FILE in allowedTools
    val canRenameFile = ToolAccess.Capability.RENAME_FILE in allowedTools
    val canMoveFile = ToolAccess.Capability.MOVE_FILE in allowedTools

    // Relative source path typed by the user. It is joined to the workspace directory only when a
    // request is built.
    val pathInput = remember { mutableStateOf("") }
    // Relative destination path, used only by rename and move.
    val toPathInput = remember { mutableStateOf("") }
    // Holds the result text from the last approve. It is cleared on any edit, new request or
    // cancel, so an old result never sits next to newer input.
    val message = remember { mutableStateOf("") }
    // Snapshot of the registry's queue. Changing it triggers recomposition, which the registry
    // alone would not do.
    val pending = remember { mutableStateOf(emptyList<ToolRequest>()) }

    // Shared by all four action buttons. It enqueues the request, reloads the snapshot so the new
    // card appears, and clears any earlier approve result.
    fun submitRequest(request: ToolRequest) {
        registry.request(request)
        pending.value = registry.pendingRequests()
        message.value = ""
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        contentPadding = PaddingValues(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(tr("agent_tools"), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            Text(tr("workspace", registry.workspacePath()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        item {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // These header lines are literal text, not passed through tr. The plan is
                    // shown as stored, not lowercased as in currentPlan.
                    Text("ابزارهای Workspace", style = MaterialTheme.typography.titleMedium)
                    Text("پلن فعلی: ${account?.plan ?: "free"}", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "ابزارهای غیرمجاز برای این پلن قابل اجرا نیستند.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        item {
            OutlinedTextField(
                value = pathInput.value,
                onValueChange = { pathInput.value = it; message.value = "" },
                label = { Text(tr("relative_path")) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }

        item { Spacer(Modifier.height(6.dp)) }

        // Capabilities missing for the plan remove the button entirely rather than showing it
        // disabled.
        if (canCreateFolder) {
            item {
                Button(
                    onClick = {
                        if (pathInput.value.isNotBlank()) {
                            val request = ToolRequest.CreateFolder(
                                id = UUID.randomUUID().toString(),
                                path = File(registry.workspacePath(), pathInput.value).absolutePath
                            )
                            submitRequest(request)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pathInput.value.isNotBlank()
                ) {
                    Icon(Icons.Default.FolderOpen, tr("create_folder"))
                    Spacer(Modifier.width(8.dp))
                    Text(tr("create_folder"))
                }
            }
        }

        if (canDeleteFile) {
            item {
                Button(
                    onClick = {
                        if (pathInput.value.isNotBlank()) {
                            // Built in the same way as CreateFolder. Only the request type
                            // differs.
                            val request = ToolRequest.DeleteFile(
                                id = UUID.randomUUID().toString(),
                                path = File(registry.workspacePath(), pathInput.value).absolutePath
                            )
                            submitRequest(request)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pathInput.value.isNotBlank()
                ) {
                    Icon(Icons.Default.Delete, tr("delete_file"))
                    Spacer(Modifier.width(8.dp))
                    Text(tr("delete_file"))
                }
            }
        }

        // One destination field serves both rename and move, so it shows when either capability is
        // allowed.
        if (canRenameFile || canMoveFile) {
            item {
                OutlinedTextField(
                    value = toPathInput.value,
                    onValueChange = { toPathInput.value = it; message.value = "" },
                    label = { Text(tr("destination_path")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
        }

        if (canRenameFile) {
            item {
                OutlinedButton(
                    onClick = {
                        if (pathInput.value.isNotBlank() && toPathInput.value.isNotBlank()) {
                            val request = ToolRequest.RenameFile(
                                id = UUID.randomUUID().toString(),
                                from = File(registry.workspacePath(), pathInput.value).absolutePath,
                                to = File(registry.workspacePath(), toPathInput.value).absolutePath
                            )
                            submitRequest(request)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pathInput.value.isNotBlank() && toPathInput.value.isNotBlank()
                ) {
                    Icon(Icons.Default.DriveFileRenameOutline, tr("rename_file"))
                    Spacer(Modifier.width(8.dp))
                    Text(tr("rename_file"))
                }
            }
        }

        if (canMoveFile) {
            item {
                OutlinedButton(
                    onClick = {
                        if (pathInput.value.isNotBlank() && toPathInput.value.isNotBlank()) {
                            val request = ToolRequest.MoveFile(
                                id = UUID.randomUUID().toString(),
                                from = File(registry.workspacePath(), pathInput.value).absolutePath,
                                to = File(registry.workspacePath(), toPathInput.value).absolutePath
                            )
                            submitRequest(request)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pathInput.value.isNotBlank() && toPathInput.value.isNotBlank()
                ) {
                    Icon(Icons.Default.DriveFileMove, tr("move_file"))
                    Spacer(Modifier.width(8.dp))
                    Text(tr("move_file"))
                }
            }
        }

        // The header and the cards are emitted only when the snapshot has entries, so an empty
        // queue shows no "requests" title.
        if (pending.value.isNotEmpty()) {
            item {
                Spacer(Modifier.height(10.dp))
                Text(tr("requests"), style = MaterialTheme.typography.titleMedium)
            }

            // Indexes into the current snapshot. Since pending.value is replaced as a whole list,
            // the index and the list stay consistent within one composition.
            items(pending.value.size) { index ->
                val request = pending.value[index]
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(request.description, style = MaterialTheme.typography.bodyLarge)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Approval is the step that calls the registry with the request id.
                            // Its result message is shown, and the list is reloaded so the handled
                            // request disappears.
                            Button(
                                onClick = {
                                    val result = registry.approve(request.id)
                                    message.value = result.message
                                    pending.value = registry.pendingRequests()
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text(tr("confirm")) }

                            // Cancel removes the request by id and clears the message, since there
                            // is no result to report.
                            TextButton(
                                onClick = {
                                    registry.cancel(request.id)
                                    pending.value = registry.pendingRequests()
                                    message.value = ""
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text(tr("cancel")) }
                        }
                    }
                }
            }
        }

        // Shown last, below the queue, only while a non-blank approve result is present.
        if (message.value.isNotBlank()) {
            item {
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Text(
                        message.value,
                        modifier = Modifier.padding(14.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
