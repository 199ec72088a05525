/*
 * Robolectric UI tests for the Advanced AI area of MainActivity, driven through the compose rule.
 * Each test signs up, passes the warning gate with openAdvanced, then checks that the agents and
 * tools pages follow the account's plan. A plan is changed on StubServer.backend, and the app
 * shows the change only after rule.resumeAgain makes it read the account again. The tools test
 * also checks the workspace folder on disk to prove requests run only on approval.
 */
package com.vallerel.ai

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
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
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.vallerel.ai.database.ChatRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedTest {
    /**
     * JUnit builds a new instance for each test, and the init block runs before the rule property
     * is set, so freshStart runs before every test and before the activity starts.
     */
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The warning appears on every entry, as the first test shows after Cancel, so each call must
     * accept it again.
     */
    private fun openAdvanced() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Advanced AI")
        rule.waitForText("Accept responsibility and enter")
        rule.clickButton("Accept responsibility and enter")
        rule.waitForPage("Advanced AI")
    }

    // An agent card's choose button (the chip beside the title is never enabled).
    private fun chooseButton(agent: String): SemanticsNodeInteraction {
        // The agent list is lazy, so a card that is off screen has no node until the list is
        // scrolled to it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(agent))
        // The matcher picks nodes whose parent also holds the agent's title, that is siblings of
        // the title, and then the clickable one whose label contains either text the button can
        // carry.
        return rule.onNode(
            hasParent(hasAnyChild(hasText(agent))) and hasClickAction() and
                (hasText("Agent", substring = true) or hasText("در دسترس نیست", substring = true))
        )
    }

    @Test
    fun advancedAsksFirstThenOpensModelsAgentsAndTools() {
        rule.signUp()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Advanced AI")
        rule.waitForText("Warning")
        rule.clickButton("Cancel")
        rule.waitForIdle()
        // Cancel must close the warning and leave the user on the Chat page without opening
        // Advanced AI.
        rule.onNodeWithText("Warning").assertDoesNotExist()
        rule.onNode(topBar("Chat")).assertExists()

        openAdvanced()
        rule.onNodeWithText("Advanced model, agent and tool settings.").assertExists()
        rule.clickButton("AI models")
        rule.waitForPage("AI models")
        rule.pressBack()
        rule.waitForPage("Advanced AI")
        rule.clickButton("Agents")
        rule.waitForPage("Agents")
        rule.pressBack()
        rule.waitForPage("Advanced AI")
        rule.clickButton("Agent Tools")
        rule.waitForPage("Agent Tools")
    }

    @Test
    fun agentsFollowThePlanAndStartAChatWithTheAgent() {
        val email = rule.signUp()
        openAdvanced()
        rule.clickButton("Agents")
        rule.waitForText("Research Agent")
        // The free plan allows the research agent only.
        chooseButton("Research Agent").assertIsEnabled()
        listOf("Coding Agent", "Writing Agent", "Data Agent", "Task Agent").forEach { chooseButton(it).assertIsNotEnabled() }

        // Choosing it opens a new chat whose request names the agent.
        val before = ChatRepository.conversations.value.size
        chooseButton("Research Agent").performClick()
        rule.waitForPage("Chat")
        assertEquals(before + 1, ChatRepository.conversations.value.size)
        assertTrue(ChatRepository.active()!!.messages.isEmpty())
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        // The expected reply carries the agent key, showing the agent went with the request.
        rule.waitForText("You said: hello [agent: research]")

        // A plan set on the stand-in unlocks the others once the account is read again.
        StubServer.backend.setPlan(email, "premium")
        // Without this the app still holds the old account and the other agents would stay locked.
        rule.resumeAgain()
        openAdvanced()
        rule.clickButton("Agents")
        // Waiting for the plan label first ensures the account was read again before the buttons
        // are checked.
        rule.waitForText("Premium")
        listOf("Research Agent", "Coding Agent", "Writing Agent", "Data Agent", "Task Agent").forEach { chooseButton(it).assertIsEnabled() }
    }

    @Test
    fun toolsQueueRequestsThatRunOnlyWhenApproved() {
        val email = rule.signUp()
        openAdvanced()
        rule.clickButton("Agent Tools")
        rule.waitForText("Relative path inside Workspace")
        // The tests check real files in the app's files directory to see what was actually done on
        // disk.
        val workspace = File(rule.activity.filesDir, "vallerel-workspace")
        // On the free plan these two tools must not be offered at all.
        rule.onNodeWithText("Rename file").assertDoesNotExist()
        rule.onNodeWithText("Move file").assertDoesNotExist()
        // The tools page has one text field here, so this node is reused for every path below.
        val path = rule.onNode(hasSetTextAction())

        path.performTextReplacement("notes")
        rule.clickButton("Create folder")
        // The queued request names the absolute path it will create, and the folder must not exist
        // until Confirm is pressed.
        rule.waitForText("ساخت پوشه " + File(workspace, "notes").absolutePath)
        assertFalse(File(workspace, "notes").exists())
        rule.clickButton("Confirm")
        rule.waitForText("پوشه ساخته شد")
        assertTrue(File(workspace, "notes").isDirectory)
        // Once the only request has run, the Requests section is gone.
        rule.onNodeWithText("Requests").assertDoesNotExist()

        path.performTextReplacement("drafts")
        rule.clickButton("Create folder")
        rule.waitForText("Requests")
        rule.clickButton("Cancel")
        rule.waitForIdle()
        rule.onNodeWithText("Requests").assertDoesNotExist()
        // A cancelled request is dropped without touching the disk.
        assertFalse(File(workspace, "drafts").exists())

        // A path that leaves the workspace is refused when approved.
        path.performTextReplacement("../outside")
        rule.clickButton("Create folder")
        rule.waitForText("Requests")
        rule.clickButton("Confirm")
        rule.waitForText("دسترسی خارج از Workspace مجاز نیست")
        // The path would resolve one level above the workspace, so the test checks that nothing
        // was created there.
        assertFalse(File(workspace.parentFile, "outside").exists())

        // Rename and move come with a plan that allows them.
        StubServer.backend.setPlan(email, "basic")
        rule.resumeAgain()
        rule.waitForText("Rename file")
        rule.onNodeWithText("Move file").assertExists()
    }
}
