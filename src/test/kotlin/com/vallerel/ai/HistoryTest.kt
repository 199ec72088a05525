package com.vallerel.ai

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.vallerel.ai.data.Message
import com.vallerel.ai.database.ChatRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The rename dialog holds a text field, and Robolectric never gets idle with a text field in a
// dialog on a screen wider than 320dp (robolectric/robolectric#8460), so this class runs narrower.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp")
class HistoryTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // A row of the history list (the list scrolls by index; the drawer's column does not).
    private fun row(title: String) = hasText(title) and hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())

    private fun rowTop(title: String) = rule.onNode(row(title)).fetchSemanticsNode().boundsInRoot.top

    private fun shownTitles() = listOf("Alpha", "Beta", "Delta").filter {
        rule.onAllNodes(row(it)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun historyListsSearchesOpensRenamesAndStartsChats() {
        rule.signUp()
        lateinit var alpha: String
        lateinit var beta: String
        lateinit var gamma: String
        rule.runOnUiThread {
            alpha = ChatRepository.createConversation("Alpha").id
            Thread.sleep(5)
            beta = ChatRepository.createConversation("Beta").id
            Thread.sleep(5)
            gamma = ChatRepository.createConversation("Gamma").id
            Thread.sleep(5)
            // Alpha becomes the newest; Beta is pinned.
            ChatRepository.addMessage(alpha, Message("banana bread", false))
            ChatRepository.togglePinned(beta)
        }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Chat history")
        rule.waitForText("Search chats")
        // Pinned on top, then newest first.
        assertEquals(listOf("Beta", "Alpha", "Gamma"), listOf("Alpha", "Beta", "Gamma").sortedBy { rowTop(it) })

        // A long press renames.
        rule.onNode(row("Gamma")).performTouchInput { longClick() }
        rule.waitForText("Rename")
        rule.onNode(hasSetTextAction() and hasText("Gamma")).performTextReplacement("Delta")
        rule.clickButton("Rename")
        rule.waitUntil(5_000) { rule.onAllNodes(row("Delta")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Delta", ChatRepository.get(gamma)?.title)

        // The search narrows by message text or title.
        val search = rule.onNode(hasSetTextAction())
        search.performTextReplacement("BANANA")
        rule.waitForIdle()
        assertEquals(listOf("Alpha"), shownTitles())
        search.performTextReplacement("del")
        rule.waitForIdle()
        assertEquals(listOf("Delta"), shownTitles())

        // "New chat" opens a new, empty chat.
        val before = ChatRepository.conversations.value.size
        rule.onNode(hasText("New chat") and hasClickAction() and !hasAnyAncestor(hasScrollToIndexAction())).performClick()
        rule.waitForPage("Chat")
        assertEquals(before + 1, ChatRepository.conversations.value.size)
        assertEquals(emptyList<Message>(), ChatRepository.conversations.value.first().messages)

        // A tap opens that chat.
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Chat history")
        rule.waitUntil(5_000) { rule.onAllNodes(row("Alpha")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(row("Alpha")).performClick()
        rule.waitForPage("Chat")
        rule.onNodeWithText("banana bread").assertExists()
        assertEquals(alpha, ChatRepository.activeId.value)
    }
}
