/*
 * Runs MainActivity against the StubServer backend and drives the settings page: language, theme
 * and dynamic colour, settings kept per user, the quota card, clearing chats, outside links and
 * the connection check. The page is a lazy list, so show scrolls a text into view before anything
 * uses it, and control finds the radio button or switch on a label's row by its position. colorOf
 * reads the colour a text was laid out in, which lets the theme test compare against Material 3
 * colour schemes. A test that points the app at another base URL restores it through
 * StubServer.backend in a finally block.
 */
package com.vallerel.ai

import android.content.Intent
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettings
import com.vallerel.ai.stubs.StubBackend
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Runs before the rule property is created, as Kotlin initialises in declaration order, so the
     * activity starts on a clean install.
     */
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the drawer through the Menu button, so it only works once signed in; the wait is on
     * the settings page's own subtitle.
     */
    private fun openSettings() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Settings")
        rule.waitForText("Appearance, chat, connection and privacy")
    }

    // A text of the settings page, a lazy list, scrolled into view (the drawer's column has no
    // scroll-to-index action, which tells the two apart).
    private fun show(text: String): SemanticsNodeInteraction {
        val onPage = hasText(text) and hasAnyAncestor(hasScrollToIndexAction())
        // onNode needs exactly one node with a scroll-to-index action on screen, and scrolling it
        // composes the matching item, since a lazy list holds no items off screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(onPage)
        return rule.onNode(onPage)
    }

    private fun openSection(title: String) = show(title).performClick()

    // The radio button or switch on the label's row (only the control itself takes taps).
    private fun control(label: String): SemanticsNodeInteraction {
        // The label's bounds give the row's vertical span, for example top 300 and bottom 348.
        val row = show(label).fetchSemanticsNode().boundsInRoot
        // A control matches when its centre y lies in that span: a switch centred at 324 matches,
        // one centred at 380 on the next row does not. Two matches on one row would make onNode
        // fail.
        return rule.onNode((isSelectable() or isToggleable()) and SemanticsMatcher("beside $label") {
            it.boundsInRoot.center.y in row.top..row.bottom
        })
    }

    // The colour a text is drawn in, as laid out.
    private fun colorOf(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the text's current layout, whose
        // input style holds the colour it was drawn in.
        show(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style.color
    }

    @Test
    fun languageChangesEveryText() {
        rule.signUp()
        // The agents page, seen once in English before the change.
        rule.onNodeWithContentDescription("Menu").performClick()
        // Advanced AI asks for the responsibility confirmation before its pages open; the Agents
        // page stays on the back stack for the check at the end.
        rule.clickButton("Advanced AI")
        rule.clickButton("Accept responsibility and enter")
        rule.clickButton("Agents")
        rule.waitForText("Research Agent")

        openSettings()
        openSection("Appearance and background")
        show("Current language: English").performClick()
        rule.clickButton("Deutsch")
        rule.waitForText("Darstellung und Hintergrund")
        // The page, the top bar and the drawer all follow.
        listOf("Einstellungen", "Chat-Einstellungen", "Verbindung").forEach { show(it) }
        rule.onNode(hasText("Einstellungen") and !hasAnyAncestor(hasScrollAction())).assertExists()
        // These are drawer entries, which must all have switched from English as well.
        listOf("Chatverlauf", "Startseite", "Benutzerkonto").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("Settings", "Appearance and background", "Chat settings", "Connection", "Chat history", "Home", "User account").forEach {
            rule.onNodeWithText(it).assertDoesNotExist()
        }
        // So does the agents page.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back returns to the agents page, which was composed in English earlier and now shows the
        // German name.
        rule.waitForText("Recherche-Agent")
        rule.onNodeWithText("Research Agent").assertDoesNotExist()
    }

    @Test
    fun themeAndDynamicColourTakeEffect() {
        rule.signUp()
        openSettings()
        val subtitle = "Appearance, chat, connection and privacy"
        val context = rule.activity
        // The subtitle is drawn in the scheme's onSurfaceVariant; Robolectric's device is light.
        assertEquals(dynamicLightColorScheme(context).onSurfaceVariant, colorOf(subtitle))
        openSection("Appearance and background")
        // Starting from a light device with System mode and dynamic colour on: dynamic off gives
        // the static light scheme, Dark gives the static dark one, dynamic on again gives the
        // device's dark scheme, and System returns to the device's light one.
        control("Dynamic color").performClick()
        rule.waitForIdle()
        assertEquals(lightColorScheme().onSurfaceVariant, colorOf(subtitle))
        control("Dark").performClick()
        rule.waitForIdle()
        assertEquals(darkColorScheme().onSurfaceVariant, colorOf(subtitle))
        control("Dynamic color").performClick()
        rule.waitForIdle()
        assertEquals(dynamicDarkColorScheme(context).onSurfaceVariant, colorOf(subtitle))
        control("System").performClick()
        rule.waitForIdle()
        assertEquals(dynamicLightColorScheme(context).onSurfaceVariant, colorOf(subtitle))
        // Light chosen while dynamic is on, then dynamic off, ends on the static light scheme, the
        // same as the first step.
        control("Light").performClick()
        control("Dynamic color").performClick()
        rule.waitForIdle()
        assertEquals(lightColorScheme().onSurfaceVariant, colorOf(subtitle))
    }

    @Test
    fun backgroundAndSwitchesAreKeptPerUserAcrossARestart() {
        rule.signUp()
        openSettings()
        openSection("Appearance and background")
        // Image 3, Reduced motion on, Show message time on and Auto scroll off all differ from
        // what a new user gets, as the checks for the second account show.
        control("Image 3").performClick()
        control("Reduced motion").performClick()
        openSection("Chat settings")
        control("Show message time").performClick()
        control("Auto scroll").performClick()
        // Lets the clicks take effect before the singletons drop their state.
        rule.waitForIdle()

        // A later start: the singletons forget their memory and read storage again.
        rule.runOnUiThread {
            ChatRepository.unbind()
            AppSettings.unbind()
        }
        // Forgets AuthManager, recreates the activity and moves the clock past its splash, so the
        // user comes back from the stored session.
        rule.restartSignedIn()

        openSettings()
        openSection("Appearance and background")
        control("Image 3").assertIsSelected()
        control("Reduced motion").assertIsOn()
        openSection("Chat settings")
        control("Show message time").assertIsOn()
        control("Auto scroll").assertIsOff()

        // Another user has settings of their own.
        runBlocking { AuthManager.register(newEmail(), PASSWORD, "Other User") }
        // register switches the signed-in user; the wait holds until AppSettings is bound to the
        // new account, which starts on static1, shown as Image 1.
        rule.waitUntil(15_000) { AppSettings.state.value.chatBackgroundMode == "static1" }
        openSettings()
        openSection("Appearance and background")
        control("Image 1").assertIsSelected()
        control("Reduced motion").assertIsOff()
        openSection("Chat settings")
        control("Show message time").assertIsOff()
        control("Auto scroll").assertIsOn()
    }

    @Test
    fun quotasClearHistoryAndLinks() {
        rule.signUp()
        // Two conversations are added on the UI thread so that deleting has something to remove.
        rule.runOnUiThread {
            ChatRepository.createConversation("Old chat")
            ChatRepository.createConversation("Older chat")
        }
        openSettings()
        // The quota card shows the stand-in's usage and limits.
        rule.waitForText("0 / ${StubBackend.DAILY_LIMIT}")
        rule.onNodeWithText("Daily requests").assertExists()
        // A fresh account has used none of its monthly request and token limits either.
        rule.onNodeWithText("0 / ${StubBackend.MONTHLY_LIMIT}").assertExists()
        rule.onNodeWithText("0 / ${StubBackend.TOKEN_LIMIT}").assertExists()

        openSection("Chat settings")
        show("Delete all chats").performClick()
        rule.waitForIdle()
        // Delete all chats leaves a single conversation with no messages, not an empty list.
        val left = ChatRepository.conversations.value
        assertEquals(1, left.size)
        assertTrue(left.single().messages.isEmpty())

        openSection("About")
        // startedLink takes the next activity the application was asked to start and checks that
        // it is a VIEW intent before returning its URI.
        show("Visit website").performClick()
        assertEquals("https://vendor.example", rule.startedLink())
        openSection("Contact Us")
        show("Telegram").performClick()
        assertEquals("https://t.me/example_channel", rule.startedLink())
    }

    @Test
    fun connectionCheckShowsTheServiceOrUnavailable() {
        rule.signUp()
        openSettings()
        openSection("Connection")
        show("Check connection").performClick()
        rule.waitForText("Connected and ready to use")
        rule.onNodeWithText("Service status: Active").assertExists()
        rule.onNodeWithText("API ${StubBackend.VERSION}").assertExists()

        // A closed port stands for a server that is down.
        val closedPort = ServerSocket(0).use { it.localPort }
        // ServerSocket(0) took a free port and use closed it again, so a request to that port is
        // refused.
        System.setProperty(StubServer.BASE_PROPERTY, "http://127.0.0.1:$closedPort/api")
        try {
            show("Check connection").performClick()
            // The check now fails, and the page no longer shows the service status or API version
            // it showed before.
            rule.waitForText("Connection unavailable")
            rule.onNodeWithText("Service status unknown").assertExists()
            rule.onNodeWithText("API ${StubBackend.VERSION}").assertDoesNotExist()
        } finally {
            // Reading backend sets the base property back to the backend's URL.
            StubServer.backend
        }
    }
}
