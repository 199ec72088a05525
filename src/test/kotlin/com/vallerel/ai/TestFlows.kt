package com.vallerel.ai

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

const val PASSWORD = "secret123"

/**
 * Points the app at the stand-in and makes the next start a fresh install: the app's singletons
 * outlive a test, so AuthManager forgets the previous test's storage and the user it held, as a new
 * process would. Call it before the activity starts, e.g. from init.
 */
fun freshStart() {
    StubServer.backend
    forgetAuthManager()
    ChatRepository.unbind()
    AppSettings.unbind()
}

/** Lets AuthManager.initialize run again, as at a new start of the app. */
fun forgetAuthManager() {
    AuthManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AuthManager, null)
    @Suppress("UNCHECKED_CAST")
    val state = AuthManager::class.java.getDeclaredField("_state").apply { isAccessible = true }
        .get(AuthManager) as MutableStateFlow<AuthManager.AuthUiState>
    state.value = AuthManager.AuthUiState()
}

fun newEmail() = "user${System.nanoTime()}@example.com"

fun AppRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.clickButton(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/** Picks English on the first-start language screen, which leaves the app at login. */
fun AppRule.chooseEnglish() {
    waitForText("Choose your language")
    clickButton("Continue")
    waitForText("Don't have an account? Register")
}

/** From the first start, registers a new account and waits for the signed-in app; returns its email. */
fun AppRule.signUp(name: String = "Test User", email: String = newEmail()): String {
    chooseEnglish()
    clickButton("Don't have an account? Register")
    onNodeWithText("Display name").performTextInput(name)
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(PASSWORD)
    onNodeWithText("Confirm password").performTextInput(PASSWORD)
    clickButton("Register")
    waitForSignedIn()
    return email
}

fun AppRule.waitForSignedIn() =
    waitUntil(15_000) { onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }

/** A later start of the app: AuthManager reads its stored session again, and the app shows it signed in. */
fun AppRule.restartSignedIn() {
    forgetAuthManager()
    activityRule.scenario.recreate()
    // The new activity's splash waits on the test clock.
    mainClock.advanceTimeBy(2_000)
    waitForSignedIn()
}

// A page's title in the top bar (drawer entries sit in a scrolling column).
fun topBar(title: String) = hasText(title) and !hasAnyAncestor(hasScrollAction())

fun AppRule.waitForPage(title: String) = waitUntil(5_000) { onAllNodes(topBar(title)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.openFromDrawer(entry: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNode(hasText(entry) and hasClickAction()).performScrollTo().performClick()
}

fun AppRule.pressBack() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

// The app comes back to the front, as after the user returns to it.
fun AppRule.resumeAgain() {
    activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
}

// The link the last started activity was asked to view.
fun AppRule.startedLink(): String {
    val intent = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    return intent.dataString.orEmpty()
}
