/*
 * Shows the signed-in account: an avatar, a card built from AccountStore's account flow and
 * buttons that hand navigation to the caller's callbacks. A lifecycle observer fetches the account
 * again on each ON_RESUME, and because the screen collects the flow as state, the card is redrawn
 * whenever a fetch stores a new account. Logout drops the session through AuthManager before
 * onLogout runs, so the caller already sees the user signed out.
 */
package com.vallerel.ai.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.i18n.AppStrings
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    modifier: Modifier = Modifier,
    onLogout: () -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenPurchase: () -> Unit
) {
    // While the flow holds null, the account card is left out and only the avatar and buttons
    // show.
    val account by AccountStore.account.collectAsState()
    // This scope belongs to the composition; refreshes launched in it are cancelled once
    // ProfileScreen leaves composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The account is fetched again on every resume. An observer added while the screen is
    // already resumed gets ON_RESUME at once, so this also fetches it when the screen opens.
    DisposableEffect(lifecycleOwner) {
        // The effect is keyed on the lifecycle owner, so a new owner gets a new observer and the
        // old registration is ended through the disposal result.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The server call blocks, so it runs off the main thread.
                scope.launch(Dispatchers.IO) { refreshProfileAccount() }
            }
        }
        // Registration happens inside the effect so that each add is paired with the disposal
        // built right after from the same owner and observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the effect, this value is its disposal result, made from the
        // exact owner and observer just added.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // The caller's modifier is applied first; the padding comes after verticalScroll, so it sits
    // inside the scrolling content and scrolls with it.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ProfileAvatar(size = 96.dp, editable = true)
        account?.let { acc ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(acc.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(tr("email_value", acc.email))
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text(tr("current_plan"))
                        // The plan is shown through AppStrings.planLabel instead of the raw plan
                        // value from the account.
                        Text(AppStrings.planLabel(acc.plan), fontWeight = FontWeight.Bold)
                    }
                    // Each of these lines shows only when the server sent the value.
                    acc.registeredAt?.let { Text(tr("registered_value", it)) }
                    acc.expiresAt?.let { Text(tr("expiry_value", it)) }
                    acc.daysRemaining?.let { Text(tr("days_remaining_value", it)) }
                    acc.balance?.let { Text(tr("balance_value", it)) }
                    acc.remainingTokens?.let { Text(tr("tokens_remaining_value", it)) }
                }
            }
        }
        // Each of these buttons only calls its callback; which page opens is decided by the
        // caller.
        OutlinedButton(onClick = onOpenDashboard, modifier = Modifier.fillMaxWidth()) { Text(tr("edit_profile")) }
        OutlinedButton(onClick = onOpenPurchase, modifier = Modifier.fillMaxWidth()) { Text(tr("manage_plan")) }
        OutlinedButton(onClick = onOpenSupport, modifier = Modifier.fillMaxWidth()) { Text(tr("contact_us")) }
        // The stored session is dropped here; onLogout then resets the app's pages and user data.
        Button(
            onClick = {
                AuthManager.logout()
                onLogout()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(tr("logout")) }
    }
}
