/*
 * Hosts the app's single activity and the root composable that decides, in a fixed order, what
 * fills the screen: splash, then language choice, then login or register, then the lock screen,
 * and finally a drawer-and-scaffold shell. Navigation inside the shell is a plain string page
 * state plus a list of earlier pages, and back presses pop that list. Routes may carry a suffix
 * after '/' (a conversation id), and only the part before it selects the screen and title. While a
 * user is logged in, coroutine effects poll the remote config and refresh the account on a timer
 * and on resume. Per-user setup binds the chat repository and settings to that username and opens
 * a fresh conversation.
 */
package com.vallerel.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.navigation.AppDrawer
import com.vallerel.ai.navigation.Routes
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.ui.advanced.AdvancedScreen
import com.vallerel.ai.ui.agent.AgentScreen
import com.vallerel.ai.ui.agent.ToolsScreen
import com.vallerel.ai.ui.auth.LanguageSelectionScreen
import com.vallerel.ai.ui.auth.LoginScreen
import com.vallerel.ai.ui.auth.RegisterScreen
import com.vallerel.ai.ui.chat.ChatScreen
import com.vallerel.ai.ui.history.HistoryScreen
import com.vallerel.ai.ui.home.HomeScreen
import com.vallerel.ai.ui.info.AboutScreen
import com.vallerel.ai.ui.info.ContactScreen
import com.vallerel.ai.ui.lock.LockScreen
import com.vallerel.ai.ui.models.ModelsScreen
import com.vallerel.ai.ui.profile.ProfileScreen
import com.vallerel.ai.ui.settings.SettingsScreen
import com.vallerel.ai.ui.splash.SplashScreen
import com.vallerel.ai.ui.theme.VallerelTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用入口 Activity
 *
 * 初始化全局单例（数据库、设置、认证）并设置 Compose 内容。
 */
class MainActivity : FragmentActivity() {
    /**
     * Runs before any composition, so the singletons read by VALLERELApp are ready on first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent so the window is edge-to-edge when the first frame draws.
        enableEdgeToEdge()
        // 初始化全局单例
        ChatRepository.initialize(applicationContext)
        AppSettings.initialize(applicationContext)
        AuthManager.initialize(applicationContext)
        // The repository, settings and auth singletons are initialized before setContent, so
        // VALLERELApp never composes against uninitialized singletons.
        setContent { VallerelTheme { VALLERELApp() } }
    }
}

/**
 * Pushes the current page onto the back stack and switches to route. A no-op when route equals the
 * current page, so repeated taps add no duplicates. Example: page "a", navigate("b") gives stack
 * ["a"], page "b"; navigate("b") again leaves both unchanged.
 */
internal fun navigate(backStack: SnapshotStateList<String>, pageState: MutableState<String>, route: String) {
    if (route == pageState.value) return
    backStack.add(pageState.value)
    pageState.value = route
}

/**
 * Resets the in-app navigation and per-user state back to a signed-out shape; it does not itself
 * touch AuthManager.
 */
internal fun logoutToAuth(
    backStack: SnapshotStateList<String>,
    initializedForUser: MutableState<String?>,
    selectedAgentId: MutableState<String?>,
    pageState: MutableState<String>,
    authScreen: MutableState<String>,
) {
    // Unbinds the per-user data stores before the state reset, mirroring the bindUser calls in the
    // per-user effect.
    ChatRepository.unbind()
    AppSettings.unbind()
    // Clearing the stack stops back presses after the next login from returning to the previous
    // user's pages.
    backStack.clear()
    // Nulling this makes the per-user effect treat the next login, even of the same username, as
    // new and open a fresh conversation.
    initializedForUser.value = null
    selectedAgentId.value = null
    pageState.value = Routes.Home.route
    // The auth gate reads this to show the login screen rather than registration.
    authScreen.value = "login"
}

/**
 * Root composable; every early return below keeps later screens and effects out of composition
 * until their preconditions hold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VALLERELApp() {
    val context = LocalContext.current
    val authState by AuthManager.state.collectAsState()
    val settings by AppSettings.state.collectAsState()
    val language by AppSettings.language.collectAsState()

    // Stays true for at least one second (see the delayed effect) so the splash never flashes.
    val splash = remember { mutableStateOf(true) }
    // Only "register" selects the register screen; any other value shows login.
    val auth = remember { mutableStateOf("login") }
    // Current page; the part before '/' picks the screen, the rest is an optional conversation id.
    val page = remember { mutableStateOf(Routes.Home.route) }

    // Back stack of earlier page strings, pushed by navigate and popped by the back handler.
    val history = remember { mutableStateListOf<String>() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Username for which the first-conversation setup already ran; null means it must run on the
    // next login.
    val initializedForUser = remember { mutableStateOf<String?>(null) }
    val showExit = remember { mutableStateOf(false) }
    val showAdvancedWarning = remember { mutableStateOf(false) }
    // Starts as a default RemoteConfig, so the drawer has a config before the first fetch returns.
    val remote = remember { mutableStateOf(VallerelServerClient.RemoteConfig()) }
    // Agent chosen on the agent screen and passed to ChatScreen; only the agent picker sets it,
    // and per-user setup and logout clear it.
    val selectedAgentId = remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition, but it wraps the same remembered state, so calls always act
    // on the live page and stack.
    val navigate = VallerelNavigateCallback(history, page)

    val lifecycleOwner = LocalLifecycleOwner.current

    val logoutToAuth = VallerelLogoutCallback(history, initializedForUser, selectedAgentId, page, auth)

    // Only shows the confirm dialog; the task is finished from the dialog's confirm button.
    fun requestExit() {
        showExit.value = true
    }

    // Keyed on the username so the observer is replaced when the user changes; the disposable
    // result removes the old one.
    DisposableEffect(lifecycleOwner, authState.loggedInUser?.username) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && authState.loggedInUser != null) {
                // Refreshes on the IO dispatcher so account loading stays off the main thread on
                // each ON_RESUME while logged in.
                scope.launch(Dispatchers.IO) {
                    accountRefresh()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on Unit, so it runs once per composition of VALLERELApp and ends the splash after one
    // second.
    LaunchedEffect(Unit) {
        delay(1000)
        splash.value = false
    }

    // Restarts whenever the username changes, which cancels the running loop of the previous user.
    LaunchedEffect(authState.loggedInUser?.username) {
        if (authState.loggedInUser != null) {
            // Fetch and refresh once immediately, so data is fresh without waiting for the first
            // loop pass.
            remote.value = withContext(Dispatchers.IO) { remoteConfigOrDefault() }
            withContext(Dispatchers.IO) { accountRefresh() }
            // Refresh the remote config and sync every 15 seconds while logged in.
            while (true) {
                // Each pass fetches config, waits 15 s, then refreshes the account; the loop only
                // ends by cancellation of the effect.
                remote.value = withContext(Dispatchers.IO) { remoteConfigOrDefault() }
                delay(15_000)
                withContext(Dispatchers.IO) { accountRefresh() }
            }
        } else {
            // With no logged-in user, including on first launch before login, cached account data
            // is cleared.
            AccountStore.clear()
        }
    }

    // Needs both a user and a chosen language, since the first conversation title comes from tr.
    LaunchedEffect(authState.loggedInUser?.username, language) {
        val user = authState.loggedInUser ?: return@LaunchedEffect
        if (language == null) return@LaunchedEffect
        // Rebinding runs on every key change, such as a language switch, even when setup below is
        // skipped.
        ChatRepository.bindUser(user.username)
        AppSettings.bindUser(user.username)
        // Runs once per user: a language change for the same username rebinds stores but keeps the
        // current page and history.
        if (initializedForUser.value != user.username) {
            initializedForUser.value = user.username
            history.clear()
            // Opens a new conversation and jumps straight to it, without pushing the previous page
            // onto the stack.
            val c = ChatRepository.createConversation(tr("new_chat"))
            page.value = Routes.Chat.route + "/" + c.id
            selectedAgentId.value = null
        }
    }

    // The splash also stays while AuthManager reports initializing, even after the one-second
    // timer ends.
    if (splash.value || authState.initializing) {
        SplashScreen()
        return
    }

    // A null language means none chosen yet; the gate passes once AppSettings.language emits a
    // value.
    if (language == null) {
        LanguageSelectionScreen(selected = "en") { AppSettings.setLanguage(it) }
        return
    }

    // Leaving this gate depends on AuthManager.state reporting a user; the empty onRegistered and
    // onLoggedIn callbacks do nothing.
    if (authState.loggedInUser == null) {
        if (auth.value == "register") {
            RegisterScreen(onRegistered = {}, onSwitch = { auth.value = "login" })
        } else {
            LoginScreen(onLoggedIn = {}, onSwitch = { auth.value = "register" })
        }
        return
    }

    // Captures a non-null user for the rest of the body, after the gate above has returned.
    val currentUser = authState.loggedInUser ?: return

    // Keyed on the username, so each newly logged-in user starts locked exactly when the app lock
    // setting is on.
    val lock = remember(currentUser.username) { mutableStateOf(settings.appLockEnabled) }

    // Locks immediately when the setting is switched on; switching it off leaves the current lock
    // value as it is.
    LaunchedEffect(settings.appLockEnabled) {
        if (settings.appLockEnabled) {
            lock.value = true
        }
    }

    // Re-registered when the setting changes, so the ON_STOP check sees the current value of
    // appLockEnabled.
    DisposableEffect(lifecycleOwner, settings.appLockEnabled) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && settings.appLockEnabled) {
                // Going to the background with the lock enabled forces the lock screen on return.
                lock.value = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Placed before BackHandler and the dialogs, so none of them are active while locked.
    if (lock.value) {
        LockScreen(onUnlocked = { lock.value = false })
        return
    }

    // Order matters: an open drawer closes first; on a chat page back always asks to exit instead
    // of popping history; otherwise it pops the stack, and on an empty stack it asks to exit.
    BackHandler {
        when {
            // DrawerState.close suspends, so it runs in the composition's coroutine scope.
            drawerState.isOpen -> scope.launch { drawerClose(drawerState) }
            page.value.substringBefore('/') == Routes.Chat.route -> requestExit()
            // Restores the last pushed page without pushing the current one, so repeated back
            // presses walk the stack down to empty.
            history.isNotEmpty() -> page.value = history.removeAt(history.lastIndex)
            else -> requestExit()
        }
    }

    // Confirm finishes and removes the task when the context is an Activity; otherwise the button
    // does nothing.
    if (showExit.value) {
        AlertDialog(
            onDismissRequest = { showExit.value = false },
            title = { Text(tr("exit_title")) },
            text = { Text(tr("exit_question")) },
            confirmButton = {
                TextButton(onClick = { (context as? Activity)?.finishAndRemoveTask() }) { Text(tr("exit")) }
            },
            dismissButton = {
                TextButton(onClick = { showExit.value = false }) { Text(tr("stay")) }
            }
        )
    }

    // Reached only from the drawer; confirming is the only path here that navigates to the
    // advanced route.
    if (showAdvancedWarning.value) {
        AlertDialog(
            onDismissRequest = { showAdvancedWarning.value = false },
            title = { Text(tr("advanced_warning_title")) },
            text = { Text(tr("advanced_warning_text")) },
            confirmButton = {
                Button(
                    onClick = {
                        showAdvancedWarning.value = false
                        navigate(Routes.Advanced.route)
                    }
                ) { Text(tr("accept_responsibility")) }
            },
            dismissButton = {
                TextButton(onClick = { showAdvancedWarning.value = false }) { Text(tr("cancel")) }
            }
        )
    }

    // Route without its suffix: for a page of Routes.Chat.route + "/42" this is Routes.Chat.route.
    val base = page.value.substringBefore('/')

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            AppDrawer(
                currentRoute = base,
                remoteConfig = remote.value,
                onNavigate = {
                    if (it == Routes.Advanced.route) {
                        // The advanced route is intercepted here so the warning dialog comes
                        // first; every other route navigates directly.
                        showAdvancedWarning.value = true
                    } else {
                        navigate(it)
                    }
                    scope.launch { drawerClose(drawerState) }
                }
            )
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(titleForRoute(base)) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerOpen(drawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = tr("menu"))
                        }
                    }
                )
            }
        ) { padding ->
            when (base) {
                Routes.Chat.route -> {
                    // No '/' yields "" and thus null, so a bare chat route opens ChatScreen
                    // without a conversation id.
                    val convoId = page.value.substringAfter('/', "").ifBlank { null }
                    ChatScreen(Modifier.padding(padding), conversationId = convoId, agentId = selectedAgentId.value)
                }
                // Opening a past chat or a new one both go through navigate, so back returns to
                // history.
                Routes.History.route -> HistoryScreen(
                    Modifier.padding(padding),
                    onOpen = { id -> navigate(Routes.Chat.route + "/" + id) },
                    onNew = {
                        val c = ChatRepository.createConversation(tr("new_chat"))
                        navigate(Routes.Chat.route + "/" + c.id)
                    }
                )
                Routes.Models.route -> ModelsScreen(Modifier.padding(padding))
                Routes.Tools.route -> ToolsScreen(Modifier.padding(padding))
                Routes.Profile.route -> ProfileScreen(
                    Modifier.padding(padding),
                    onLogout = {
                        logoutToAuth()
                    },
                    onOpenDashboard = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://ai-service.example/en/dashboard"))
                        )
                    }
                    ,
                    onOpenSupport = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://ai-service.example/en/dashboard"))
                        )
                    },
                    onOpenPurchase = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://ai-service.example/en/pricing"))
                        )
                    }
                )
                Routes.Settings.route -> SettingsScreen(Modifier.padding(padding))
                Routes.Advanced.route -> AdvancedScreen(
                    Modifier.padding(padding),
                    navigate
                )
                // Stores the agent before opening a new conversation so ChatScreen receives both
                // together.
                Routes.Agent.route -> AgentScreen(
                    modifier = Modifier.padding(padding),
                    onSettings = { navigate(Routes.Settings.route) },
                    onAgentSelected = {
                        selectedAgentId.value = it
                        val c = ChatRepository.createConversation(tr("new_chat"))
                        navigate(Routes.Chat.route + "/" + c.id)
                    }
                )
                Routes.About.route -> AboutScreen(Modifier.padding(padding))
                Routes.Contact.route -> ContactScreen(Modifier.padding(padding))
                else -> HomeScreen(
                    Modifier.padding(padding),
                    onStartChat = {
                        val c = ChatRepository.createConversation(tr("new_chat"))
                        navigate(Routes.Chat.route + "/" + c.id)
                    },
                    onOpenSettings = { navigate(Routes.Settings.route) },
                    onOpenHistory = { navigate(Routes.History.route) },
                    onOpenProfile = { navigate(Routes.Profile.route) }
                )
            }
        }
    }
}

/**
 * Title for a base route; unknown routes get the home title, matching the else branch that shows
 * HomeScreen.
 */
private fun titleForRoute(route: String): String = when (route) {
    Routes.Chat.route -> tr("chat_nav")
    Routes.History.route -> tr("chat_history")
    Routes.Models.route -> tr("ai_models")
    Routes.Tools.route -> tr("agent_tools")
    Routes.Profile.route -> tr("profile")
    Routes.Settings.route -> tr("settings")
    Routes.About.route -> tr("about_us")
    Routes.Contact.route -> tr("contact_us")
    Routes.Agent.route -> tr("agents")
    Routes.Advanced.route -> tr("advanced_ai")
    else -> tr("home")
}
