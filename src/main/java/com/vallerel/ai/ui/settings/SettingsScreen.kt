/*
 * Builds the settings screen as a scrolling list of collapsible cards for appearance, chat,
 * connection, privacy, about and contact, with a quota card shown first when an account is
 * present. Settings and account come from two shared state holders, and every control writes back
 * through AppSettings.update or AppSettings.setLanguage. The new state then arrives through
 * collectAsState and redraws the controls, so no widget keeps its own copy of a setting.
 * Connection status is the only local state, and it is filled in only when the user presses the
 * check button. Small private composables supply the section card, radio row, switch row and quota
 * bar, and ContactButtons is shared with another screen.
 */
package com.vallerel.ai.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vallerel.ai.R
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Recomposes the whole screen whenever AppSettings emits a new state, which is how a switch or
    // radio button shows the value just written by its own callback.
    val settings by AppSettings.state.collectAsState()
    val account by AccountStore.account.collectAsState()
    // Starts as null, so before the first check the connection card takes the else branches and
    // shows the unavailable text, the error color and the cloud-off icon.
    val service = remember { mutableStateOf<VallerelServerClient.ServiceStatus?>(null) }
    val checking = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a check started here is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Each block below is a separate lazy item, composed only when it scrolls into view.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { SectionHeader(tr("settings"), tr("settings_subtitle")) }
        item {
            // With no account the item emits nothing. With an account the card is always drawn,
            // even if every QuotaBar inside hides itself for a non-positive limit.
            account?.let {
                ElevatedCard(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The Int counters are widened to Long to fit QuotaBar's parameters; the
                        // token counts on the third bar are passed without conversion.
                        QuotaBar(tr("daily_requests"), it.dailyUsed.toLong(), it.dailyLimit.toLong())
                        QuotaBar(tr("monthly_requests"), it.monthlyUsed.toLong(), it.monthlyLimit.toLong())
                        QuotaBar(tr("monthly_tokens"), it.monthlyTokens, it.tokenLimit)
                    }
                }
            }
        }
        item {
            // The string key only sets the remember key for the section's expanded state; it is
            // never shown.
            SettingSection(tr("appearance_background"), "appearance", Icons.Default.Palette) {
                // Receives the stored language code and looks up its display name itself.
                LanguagePicker(settings.language)
                // Each theme row compares its own value with settings.themeMode. If the stored
                // mode matches none of the three, no radio button is selected.
                ChoiceRow(tr("light"), "light", settings.themeMode) { AppSettings.update { s -> s.copy(themeMode = "light") } }
                ChoiceRow(tr("dark"), "dark", settings.themeMode) { AppSettings.update { s -> s.copy(themeMode = "dark") } }
                ChoiceRow(tr("system"), "system", settings.themeMode) { AppSettings.update { s -> s.copy(themeMode = "system") } }
                SettingSwitch(tr("dynamic_color"), settings.dynamicColor) { v -> AppSettings.update { s -> s.copy(dynamicColor = v) } }
                Text(tr("chat_background"), style = MaterialTheme.typography.titleSmall)
                // Each pair is the value stored in chatBackgroundMode plus its translated label.
                // Choosing a row writes that value, so adding a background means adding a pair
                // here.
                listOf("static1" to tr("image1"), "static2" to tr("image2"), "static3" to tr("image3"), "static4" to tr("image4"), "video1" to tr("video1"), "video2" to tr("video2"), "video3" to tr("video3")).forEach { (mode, label) ->
                    ChoiceRow(label, mode, settings.chatBackgroundMode) { AppSettings.update { s -> s.copy(chatBackgroundMode = mode) } }
                }
                SettingSwitch(tr("reduced_motion"), settings.reducedMotion) { v ->
                    AppSettings.update { s -> s.copy(reducedMotion = v) }
                }
            }
        }
        item {
            SettingSection(tr("chat_settings"), "chat", Icons.Filled.Chat) {
                SettingSwitch(tr("save_history"), settings.chatHistoryEnabled) { v -> AppSettings.update { s -> s.copy(chatHistoryEnabled = v) } }
                SettingSwitch(tr("show_time"), settings.showMessageTime) { v -> AppSettings.update { s -> s.copy(showMessageTime = v) } }
                SettingSwitch(tr("auto_scroll"), settings.autoScroll) { v -> AppSettings.update { s -> s.copy(autoScroll = v) } }
                SettingSwitch(tr("voice_input"), settings.voiceInputEnabled) { v -> AppSettings.update { s -> s.copy(voiceInputEnabled = v) } }
                SettingSwitch(tr("tts"), settings.ttsEnabled) { v -> AppSettings.update { s -> s.copy(ttsEnabled = v) } }
                // Calls ChatRepository.clearAll() directly from the click, with nothing in
                // between.
                OutlinedButton(
                    onClick = { ChatRepository.clearAll() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(tr("delete_all_chats")) }
            }
        }
        item {
            SettingSection(tr("connection"), "connection", Icons.Default.CloudDone) {
                // Read inside the section content, so these derived values are computed only while
                // the connection section is expanded.
                val status = service.value
                // A null status counts as not connected, and comparing with == true turns a
                // missing answer into false.
                val connected = status?.connected == true
                val active = status?.active == true
                // The order of branches sets precedence: a running check overrides any earlier
                // result. A status that is connected but not active gets its own color instead of
                // the error color.
                val statusColor = when {
                    checking.value -> MaterialTheme.colorScheme.primary
                    connected && active -> Color(0xFF39FF14)
                    connected -> Color(0xFFFFB000)
                    else -> MaterialTheme.colorScheme.error
                }
                // Uses the same precedence as the color, so text and color always describe the
                // same case.
                val statusText = when {
                    checking.value -> tr("checking_connection")
                    connected && active -> tr("connected_ready")
                    connected -> tr("server_connected_inactive")
                    else -> tr("connection_unavailable")
                }
                ElevatedCard(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            when {
                                checking.value -> Icons.Default.Sync
                                connected && active -> Icons.Default.CheckCircle
                                connected -> Icons.Default.Warning
                                else -> Icons.Default.CloudOff
                            },
                            contentDescription = null,
                            modifier = Modifier.size(38.dp),
                            tint = statusColor
                        )
                        Text(
                            statusText,
                            color = statusColor,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium
                        )
                        HorizontalDivider()
                        // This title is a fixed string and does not go through tr, so it is not
                        // translated.
                        Text("SAMPLE ASSISTANT", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            when {
                                connected && active -> tr("service_active")
                                connected -> tr("service_inactive")
                                else -> tr("service_unknown")
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Only shown when the server reported a non-blank API version
                        status?.apiVersion?.takeIf { it.isNotBlank() }?.let { version ->
                            Text(
                                "API $version",
                                Modifier.fillMaxWidth(),
                                color = Color(0xFF39FF14),
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // Disabled while checking, which keeps one check running at a time. The
                        // button label also changes to the loading text.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Set before the IO call so the icon, color and text switch to
                                    // their checking state at once.
                                    checking.value = true
                                    // checkServiceStatus() runs off the main thread. Its
                                    // result is written back on the composition scope, so leaving
                                    // the screen cancels the pending check.
                                    service.value = withContext(Dispatchers.IO) { checkServiceStatus() }
                                    // Clearing the flag after the result is stored lets the when
                                    // blocks fall through to the new connected and active values
                                    // on the next recomposition.
                                    checking.value = false
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !checking.value
                        ) {
                            Icon(Icons.Default.Refresh, null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (checking.value) tr("loading") else tr("check_connection"))
                        }
                    }
                }
            }
        }
        item {
            SettingSection(tr("privacy"), "privacy", Icons.Default.Security) {
                // Only stores the flag; nothing on this screen enforces the lock.
                SettingSwitch(tr("app_lock"), settings.appLockEnabled) { v -> AppSettings.update { s -> s.copy(appLockEnabled = v) } }
            }
        }
        item {
            SettingSection(tr("about"), "about", Icons.Default.Info) {
                Text(tr("about_intro"))
                OutlinedButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(tr("visit_website")) }
            }
        }
        item {
            SettingSection(tr("contact_us"), "contact", Icons.Filled.ContactSupport) {
                // These are the same buttons as on the Contact screen, so a change in
                // ContactButtons shows up in both places.
                ContactButtons()
            }
        }
        item {
            // A fixed-color badge outside any section, so it stays visible when every card is
            // collapsed.
            Text(
                tr("vpn_badge"),
                Modifier.fillMaxWidth().absolutePadding(top = 10.dp),
                textAlign = TextAlign.Center,
                color = Color(0xFF4CAF54),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
// The website and social buttons, shared by the contact section above and the Contact screen.
@Composable
internal fun ContactButtons() {
    val context = LocalContext.current
    // This button is set to 58 dp high, while the social buttons below take their default height.
    OutlinedButton(
        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))) },
        modifier = Modifier.fillMaxWidth().height(58.dp)
    ) {
        Icon(Icons.Default.Public, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text(tr("visit_website"))
    }
    // Each social button passes a drawable id and a click lambda that opens its link through
    // ACTION_VIEW.
    SocialContactButton(tr("telegram_label"), R.drawable.ic_social_telegram) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
    }
    SocialContactButton(tr("whatsapp_label"), R.drawable.ic_social_whatsapp) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID")))
    }
    SocialContactButton(tr("instagram_label"), R.drawable.ic_social_instagram) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account")))
    }
}
@Composable
private fun SectionHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
@Composable
private fun SocialContactButton(label: String, icon: Int, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth()) {
        Image(painterResource(icon), contentDescription = label, Modifier.size(24.dp))
        Spacer(Modifier.width(10.dp))
        Text(label)
    }
}
@Composable
private fun QuotaBar(title: String, used: Long, limit: Long) {
    // No bar for quotas without a positive limit
    if (limit <= 0L) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            // Shows the raw numbers, so an overrun still reads as "150 / 100" even though the bar
            // stops at full.
            Text("$used / $limit", style = MaterialTheme.typography.labelMedium)
        }
        // Passing progress as a lambda reads the value when the bar draws, and coerceIn keeps
        // negative or excess usage within 0 to 1.
        LinearProgressIndicator(progress = { (used.toFloat() / limit).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
    }
}

// The languages the app offers, as code and name; the first-start language choice lists them too.
internal val appLanguages = listOf(
    "en" to "English",
    "fa" to "فارسی",
    "ar" to "العربية",
    "es" to "Español",
    "fr" to "Français",
    "de" to "Deutsch",
    "it" to "Italiano",
    "pt" to "Português",
    "ru" to "Русский",
    "zh" to "简体中文",
    "ja" to "日本語",
    "ko" to "한국어",
    "tr" to "Türkçe",
    "hi" to "हिन्दी",
    "id" to "Bahasa Indonesia"
)

@Composable
private fun LanguagePicker(current: String) {
    // Remembered without a key, so the menu stays open or closed across recompositions until a
    // click or dismissal changes it.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // Looks up the display name for the stored code. An unknown code such as "xx" is shown
            // as the raw code instead of failing.
            Text(tr("current_language", appLanguages.firstOrNull { it.first == current }?.second ?: current))
        }
        // Dismissing closes the menu and changes nothing. Picking an item closes it first and then
        // hands the code to AppSettings.setLanguage.
        DropdownMenu(open, onDismissRequest = { open = false }) {
            appLanguages.forEach { (code, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open = false; AppSettings.setLanguage(code) }
                )
            }
        }
    }
}
@Composable
private fun SettingSection(
    title: String,
    key: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    content: @Composable ColumnScope.() -> Unit
) {
    // Collapsed by default; the expanded state is reset when the key changes
    var open by remember(key) { mutableStateOf(false) }
    // The whole header row, including its padding, is clickable, because clickable is applied
    // before padding.
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // The weight pushes the expand or collapse arrow to the far end of the row.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
        }
        // While collapsed the content lambda is not composed at all, so nothing inside a closed
        // section runs.
        if (open) {
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    }
}
@Composable
private fun ChoiceRow(label: String, value: String, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected == value, onClick = { onSelect(value) })
        Text(label)
    }
}
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // The weighted label wraps long text instead of pushing the Switch off the row.
        Text(label, Modifier.weight(1f)); Switch(checked, onChange)
    }
}
