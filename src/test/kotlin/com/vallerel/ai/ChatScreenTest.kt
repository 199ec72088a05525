/*
 * Robolectric tests of the chat screen: sending messages, keeping them across a reload, server
 * errors, model choice, speech output and input, and attachments. The send helper types into the
 * screen's one text field and taps Send, and the replies come from StubServer, whose text echoes
 * what was sent. Pickers and the speech recogniser are answered through Robolectric shadows of the
 * activity, and text to speech is checked through ShadowTextToSpeech.
 */
package com.vallerel.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertTextEquals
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
import java.io.File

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
        // Four messages are the two questions plus their two replies, all in the one non-empty
        // conversation.
        val conversation = ChatRepository.conversations.value.single { it.messages.isNotEmpty() }
        assertEquals("first question", conversation.title)
        assertEquals(4, conversation.messages.size)
    }

    @Test
    fun serverErrorIsShownAndThePlaceholderGoes() {
        rule.signUp()
        // A base URL below the real one makes the stand-in refuse the unknown path.
        System.setProperty(StubServer.BASE_PROPERTY, StubServer.backend.baseUrl + "/gone")
        // The finally block runs even if the wait fails, so later tests reach the right base.
        try {
            send("hello")
            rule.waitForText("No such call: POST /gone/chat")
        } finally {
            // Reaching the stand-in through StubServer sets the property back to its real base.
            StubServer.backend
        }
        // After the error the Thinking placeholder is removed, and only the user's message stays
        // in the conversation, with no reply stored.
        assertTrue(rule.onAllNodesWithText("Thinking...").fetchSemanticsNodes().isEmpty())
        val messages = ChatRepository.active()!!.messages
        assertEquals(listOf("hello"), messages.map { it.text })
    }

    @Test
    fun modelPickedInChatGoesWithTheNextRequest() {
        rule.signUp()
        rule.clickButton("Select model")
        // The list of models is loaded first, so the test waits for the entry before tapping it.
        rule.waitForText("Stub Pro")
        rule.onNodeWithText("Stub Pro").performClick()
        send("which model")
        rule.waitForText("[stub-pro] You said: which model")
        // The choice is also kept in AppSettings, not only used for that request.
        assertEquals("stub-pro", AppSettings.state.value.selectedModel)
    }

    @Test
    fun replyIsSpokenWithTtsOn() {
        rule.signUp()
        // TTS is switched on through AppSettings after sign-up, without going through the settings
        // screen.
        AppSettings.update { it.copy(ttsEnabled = true) }
        send("read this")
        rule.waitForText("[stub-swift] You said: read this")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speaking can follow after the reply is drawn, so the test polls for up to five seconds.
        rule.waitUntil(5_000) { tts.lastSpokenText == "[stub-swift] You said: read this" }
    }

    /** Answers the picker or recogniser the last tap started, as the user would there. */
    private fun answerNextActivity(result: Intent) {
        // The tap only records the started activity; the double bang fails the test if no picker
        // or recogniser was started.
        val started = shadowOf(rule.activity).peekNextStartedActivityForResult()!!.intent
        // The result is delivered on the UI thread with RESULT_OK, as if the user had picked or
        // spoken.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, result) }
    }

    @Test
    fun imageAndFileGoWithTheMessageReplyIsPlayedAndVoiceFillsTheField() {
        rule.signUp()
        // The same four-byte file is given to both the image picker and the file picker.
        val file = File(rule.activity.cacheDir, "note.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNodeWithContentDescription("Image").performClick()
        answerNextActivity(Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithContentDescription("File").performClick()
        answerNextActivity(Intent().setData(Uri.fromFile(file)))
        rule.waitForText("server-side analysis for this file type is not enabled yet")
        send("see attached")
        // The expected reply shows an image marker and one attachment, so both picks went with the
        // message.
        val reply = "[stub-swift] You said: see attached [image] [1 attachment(s)]"
        rule.waitForText(reply)
        rule.onNodeWithContentDescription("Play audio").performClick()
        // Play audio speaks at once, so this check needs no wait.
        assertEquals(reply, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        rule.onNodeWithContentDescription("Microphone").performClick()
        answerNextActivity(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("spoken words")))
        // The recogniser's first result must land in the message field, ready to send.
        rule.onNode(hasSetTextAction()).assertTextEquals("spoken words")
    }
}
