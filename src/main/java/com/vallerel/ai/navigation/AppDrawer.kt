/*
 * Builds the app's modal navigation drawer: a header card showing the signed-in account and plan,
 * a scrollable list of navigation entries, and a version footer. The header reads two observed
 * sources: the auth state for the logged-in user and the account store for plan and usage data.
 * Entries are drawn through one shared item helper, and a tap only reports a route string to the
 * caller's onNavigate. Four entries appear only when the matching remote config flag is on.
 */
package com.vallerel.ai.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vallerel.ai.tr
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.data.User
import com.vallerel.ai.i18n.AppStrings
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.ui.profile.ProfileAvatar

/**
 * Stateless about navigation: the caller supplies the current route for highlighting and decides
 * what a tap does; remoteConfig defaults to a freshly constructed config when none is passed.
 */
@Composable
fun AppDrawer(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    remoteConfig: VallerelServerClient.RemoteConfig = VallerelServerClient.RemoteConfig()
) {
    // collectAsState subscribes to the flow, so the drawer recomposes whenever login state
    // changes.
    val authState by AuthManager.state.collectAsState()
    val user: User? = authState.loggedInUser
    // The account may be null, for example before any account data arrives; every
    // account-dependent value below has a fallback for that case.
    val account by AccountStore.account.collectAsState()

    ModalDrawerSheet {
        Column(
            Modifier.fillMaxSize().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(24.dp),
                elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        ProfileAvatar(size = 58.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("VALLEREL AI", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "INTELLIGENCE BEYOND LIMITS",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Spacer(Modifier.height(16.dp))

                    // The account's display name wins; a null one falls back to the user's, and a
                    // missing user gives an empty string, which the name row later replaces with
                    // the translated profile label via ifBlank.
                    val displayName = account?.displayName ?: user?.displayName.orEmpty()
                    // With no account the badge reads the translated free plan label; otherwise
                    // AppStrings maps the raw plan value to its label.
                    val planTitle = account?.let { AppStrings.planLabel(it.plan) } ?: tr("free_plan")
                    Text(
                        tr("account_label"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            displayName.ifBlank { tr("profile") },
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.WorkspacePremium, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            tr("current_plan"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.weight(1f))
                        // Lowercasing makes the match case-insensitive, so "PRO" and "pro" both
                        // pick the pro colours; no account counts as "free".
                        val planKey = account?.plan?.lowercase() ?: "free"
                        // Any plan other than premium or pro, including free and unknown values,
                        // uses the theme's primaryContainer pair, so the badge stays readable in
                        // both light and dark themes.
                        val accent = when (planKey) {
                            "premium" -> Color(0xFFFFC107)
                            "pro" -> Color(0xFF66BB6A).copy(alpha = 0.58f)
                            else -> MaterialTheme.colorScheme.primaryContainer
                        }
                        val accentText = when (planKey) {
                            "premium" -> Color(0xFF5D4300)
                            "pro" -> Color(0xFF1B5E20)
                            else -> MaterialTheme.colorScheme.onPrimaryContainer
                        }
                        // Only premium gets tonal and shadow elevation, raising its pill above the
                        // flat badges of other plans.
                        Surface(
                            shape = RoundedCornerShape(50.dp),
                            color = accent,
                            tonalElevation = if (planKey == "premium") 5.dp else 0.dp,
                            shadowElevation = if (planKey == "premium") 2.dp else 0.dp
                        ) {
                            Text(
                                text = planTitle,
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                                color = accentText,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }

                    // The usage row and bar appear only when an account exists and its daily limit
                    // is above zero, which also keeps the progress division below from dividing by
                    // zero.
                    if (account != null && account?.dailyLimit!! > 0) {
                        Spacer(Modifier.height(16.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                tr("daily_usage"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                "${account!!.dailyUsed} / ${account!!.dailyLimit}",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        Spacer(Modifier.height(7.dp))
                        // Keyed on account, so the ratio is recomputed only when the account value
                        // changes. Example: 5 used of 20 gives 0.25; 30 of 20 gives 1.5, clamped
                        // to 1 so the bar just shows full.
                        val progress = remember(account) {
                            (account!!.dailyUsed.toFloat() / account!!.dailyLimit).coerceIn(0f, 1f)
                        }
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // weight(1f) gives the list all height left between the header card and the footer, so
            // the version text stays pinned at the bottom and long lists scroll inside this
            // column.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each entry is highlighted when currentRoute equals its route string exactly;
                // Home, Chat and Models are always listed.
                DrawerItem(tr("home"), Icons.Default.Home, currentRoute == Routes.Home.route) { onNavigate(Routes.Home.route) }
                DrawerItem(tr("chat_nav"), Icons.Filled.Chat, currentRoute == Routes.Chat.route) { onNavigate(Routes.Chat.route) }
                // History, Profile, Settings and Advanced AI are hidden unless their remote config
                // flag is true, so a hidden entry cannot be tapped from the drawer at all.
                if (remoteConfig.showHistory) {
                    DrawerItem(tr("chat_history"), Icons.Default.History, currentRoute == Routes.History.route) { onNavigate(Routes.History.route) }
                }
                if (remoteConfig.showProfile) {
                    DrawerItem(tr("profile"), Icons.Default.Person, currentRoute == Routes.Profile.route) { onNavigate(Routes.Profile.route) }
                }
                if (remoteConfig.showSettings) {
                    DrawerItem(tr("settings"), Icons.Default.Settings, currentRoute == Routes.Settings.route) { onNavigate(Routes.Settings.route) }
                }
                if (remoteConfig.showAdvancedAi) {
                    DrawerItem(tr("advanced_ai"), Icons.Default.Psychology, currentRoute == Routes.Advanced.route) { onNavigate(Routes.Advanced.route) }
                }
                DrawerItem(tr("ai_models_select"), Icons.Default.SmartToy, currentRoute == Routes.Models.route) { onNavigate(Routes.Models.route) }
                // About and Contact pass false for selected, so they are never highlighted even
                // while their route is current.
                DrawerItem(tr("about_us"), Icons.Default.Info, false) { onNavigate(Routes.About.route) }
                DrawerItem(tr("contact_us"), Icons.Filled.ContactSupport, false) { onNavigate(Routes.Contact.route) }
            }

            // The version string is passed to tr as an argument, so the translated template
            // decides where it appears in the text.
            Text(
                tr("app_version", "4.9.7"),
                modifier = Modifier.fillMaxWidth().padding(18.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Shared by every drawer entry so padding, label and icon layout stay uniform; the icon has no
 * content description because the label text beside it already names the entry.
 */
@Composable
private fun DrawerItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        icon = { Icon(icon, null) }
    )
}
