/*
 * Runs MainActivity under Robolectric against the StubServer backend and checks the navigation
 * drawer, the back button and the timed account refresh. Each test signs up through the UI first,
 * then reads drawer texts and top-bar titles through the TestFlows helpers. The backend object
 * lasts for the whole test JVM, so a test that changes its menus puts them back to advanced_ai,
 * conversations and settings in a finally block. The refresh test drives the compose rule's main
 * clock by hand to tell the timed refresh apart from the resume refresh.
 */
package com.vallerel.ai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.vallerel.ai.network.AccountStore
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Kotlin runs initialisers in declaration order, so this resets the app singletons before the
     * rule below is created and launches the activity.
     */
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // One chat request on the stand-in, as the chat screen would send it.
    private fun useOnce() = runBlocking { withContext(Dispatchers.IO) { VallerelServerClient.chat("hi", emptyList(), null, 100, 0.7f) } }

    @Test
    fun drawerShowsTheAccountHidesMenusAndOpensPages() {
        // With only settings enabled, the drawer should drop Chat history and Advanced AI and keep
        // Settings.
        StubServer.backend.menus = listOf("settings")
        try {
            rule.signUp(name = "Drawer Tester")
            rule.onNodeWithContentDescription("Menu").performClick()
            // A fresh account has used 0 requests, and this text only appears once the account has
            // loaded into the drawer.
            rule.waitForText("0 / ${StubBackend.DAILY_LIMIT}")
            rule.onNodeWithText("Drawer Tester").assertExists()
            rule.onNodeWithText("Free").assertExists()
            rule.onNodeWithText("Daily usage").assertExists()
            // The menus follow the remote config, which may arrive after the usage does.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Chat history").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Advanced AI").assertDoesNotExist()
            rule.onNodeWithText("Settings").assertExists()

            // waitForPage looks for the title outside any scrolling column, so it matches the top
            // bar and not the drawer entry with the same name.
            rule.clickButton("Settings")
            rule.waitForPage("Settings")
            rule.openFromDrawer("AI models - Select")
            rule.waitForPage("AI models")
            rule.openFromDrawer("Chat")
            rule.waitForPage("Chat")
        } finally {
            StubServer.backend.menus = listOf("advanced_ai", "conversations", "settings")
        }
    }

    @Test
    fun backClosesTheDrawerStepsBackAndAsksBeforeExit() {
        rule.signUp()
        rule.onNodeWithContentDescription("Menu").performClick()
        // The drawer slides open, so the entry exists before it is displayed; the wait keeps back
        // from being pressed mid-animation.
        rule.waitUntil(5_000) { rule.onNode(hasText("Settings") and hasClickAction()).isDisplayed() }
        rule.pressBack()
        rule.waitForIdle()
        rule.onNode(hasText("Settings") and hasClickAction()).assertIsNotDisplayed()
        rule.onNodeWithText("Do you want to exit the app?").assertDoesNotExist()

        rule.openFromDrawer("Settings")
        rule.waitForPage("Settings")
        rule.openFromDrawer("AI models - Select")
        rule.waitForPage("AI models")
        // Back steps through the pages in reverse order: AI models, then Settings, then Chat,
        // where signing up left the app.
        rule.pressBack()
        rule.waitForPage("Settings")
        rule.pressBack()
        rule.waitForPage("Chat")

        // On Chat there is no page left to go back to, so back asks before exiting, and Stay keeps
        // the activity from finishing.
        rule.pressBack()
        rule.waitForText("Do you want to exit the app?")
        rule.clickButton("Stay")
        rule.waitForIdle()
        rule.onNodeWithText("Do you want to exit the app?").assertDoesNotExist()
        assertFalse(rule.activity.isFinishing)
        rule.onNode(topBar("Chat")).assertIsDisplayed()
    }

    @Test
    fun accountAndConfigRefreshEvery15SecondsAndOnResume() {
        val email = rule.signUp()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForText("0 / ${StubBackend.DAILY_LIMIT}")

        // Raises the server's daily count to 1 while the drawer still shows 0; the plan and menu
        // changes below are likewise only on the server so far.
        useOnce()
        StubServer.backend.setPlan(email, "pro")
        StubServer.backend.menus = listOf("advanced_ai", "settings")
        try {
            // 16 seconds is just past one 15-second period, so at least one refresh tick falls
            // inside it and reads the new usage, plan and menus.
            rule.mainClock.advanceTimeBy(16_000)
            rule.waitForText("1 / ${StubBackend.DAILY_LIMIT}")
            rule.onNodeWithText("Pro").assertExists()
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Chat history")).fetchSemanticsNodes().isEmpty() }
        } finally {
            StubServer.backend.menus = listOf("advanced_ai", "conversations", "settings")
        }

        useOnce()
        StubServer.backend.setPlan(email, "premium")
        // Waiting moves the test clock on, and with it the loop; from here the clock stands still,
        // so only the resume can read the account.
        rule.mainClock.autoAdvance = false
        // Moves the activity down to STARTED and back up to RESUMED, so it passes through onResume
        // again.
        rule.resumeAgain()
        // Waits on the store and not the screen: with autoAdvance off no frame runs, so the UI has
        // not recomposed yet.
        rule.waitUntil(5_000) { AccountStore.account.value?.plan == "premium" }
        // One frame lets Compose redraw the drawer from the new account before its texts are
        // checked.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("2 / ${StubBackend.DAILY_LIMIT}").assertExists()
        rule.onNodeWithText("Premium").assertExists()
    }
}
