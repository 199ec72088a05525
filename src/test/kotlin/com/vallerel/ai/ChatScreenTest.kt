package com.vallerel.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun repliesAreShownAndKeptAfterReloadTitledFromTheFirstMessage() {
        val email = rule.signUp()
        send("first question")
        rule.waitForText("[stub-swift] You said: first question")
        send("second question")
        rule.waitForText("[stub-swift] You said: second question")

        // As on a new start, the repository forgets its memory and reads the user's prefs again.
        rule.runOnUiThread { ChatRepository.unbind() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("You said", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { ChatRepository.bindUser(email) }
        rule.waitForText("[stub-swift] You said: first question")
        rule.waitForText("[stub-swift] You said: second question")
        val conversation = ChatRepository.conversations.value.single { it.messages.isNotEmpty() }
        assertEquals("first question", conversation.title)
        assertEquals(4, conversation.messages.size)
    }

    @Test
    fun serverErrorIsShownAndThePlaceholderGoes() {
        rule.signUp()
        // A base URL below the real one makes the stand-in refuse the unknown path.
        System.setProperty(StubServer.BASE_PROPERTY, StubServer.backend.baseUrl + "/gone")
        try {
            send("hello")
            rule.waitForText("No such call: POST /gone/chat")
        } finally {
            // Reaching the stand-in through StubServer sets the property back to its real base.
            StubServer.backend
        }
        assertTrue(rule.onAllNodesWithText("Thinking...").fetchSemanticsNodes().isEmpty())
        val messages = ChatRepository.active()!!.messages
        assertEquals(listOf("hello"), messages.map { it.text })
    }

    @Test
    fun modelPickedInChatGoesWithTheNextRequest() {
        rule.signUp()
        rule.clickButton("Select model")
        rule.waitForText("Stub Pro")
        rule.onNodeWithText("Stub Pro").performClick()
        send("which model")
        rule.waitForText("[stub-pro] You said: which model")
        assertEquals("stub-pro", AppSettings.state.value.selectedModel)
    }

    @Test
    fun replyIsSpokenWithTtsOn() {
        rule.signUp()
        AppSettings.update { it.copy(ttsEnabled = true) }
        send("read this")
        rule.waitForText("[stub-swift] You said: read this")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        rule.waitUntil(5_000) { tts.lastSpokenText == "[stub-swift] You said: read this" }
    }
}
