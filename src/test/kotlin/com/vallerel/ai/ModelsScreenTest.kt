package com.vallerel.ai

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.vallerel.ai.network.VallerelServerClient
import com.vallerel.ai.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsScreenTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Signs up and opens the Models screen from the drawer, waiting for the stand-in's list. */
    private fun openModels() {
        rule.signUp()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("AI models - Select")
        rule.waitForText("Stub Swift")
    }

    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Opens the filter screen from the filters card, picks a status chip and shows the results. */
    private fun filterStatus(chip: String) {
        rule.clickButton("فیلترها")
        rule.clickButton(chip)
        rule.clickButton("نمایش نتایج")
    }

    @Test
    fun listsTheServersModelsAndStatusFilterAndSearchNarrowIt() {
        openModels()
        // Active (selectable) models are shown by default: 4 of the stand-in's 6.
        rule.onNodeWithText("Models: 6").assertExists()
        rule.onNodeWithText("Showing 4 of 6").assertExists()
        rule.onNodeWithText("Stub Coder").assertExists()
        assertTrue(gone("Stub Legacy"))

        filterStatus("Inactive")
        rule.waitForText("Stub Legacy")
        rule.onNodeWithText("Unavailable • Retired by provider").assertExists()
        rule.onNodeWithText("Stub Deep").assertExists()
        rule.onNodeWithText("Showing 2 of 6").assertExists()
        rule.onNodeWithText("1 فیلتر فعال").assertExists()
        assertTrue(gone("Stub Swift"))

        // The filter screen opens again with the applied status still chosen.
        rule.clickButton("فیلترها")
        rule.onNode(hasText("Inactive") and isSelected()).assertExists()
        rule.clickButton("All")
        rule.clickButton("نمایش نتایج")
        rule.onNodeWithText("Showing 6 of 6").assertExists()

        // The query matches name, slug or provider, case-insensitively.
        rule.onNode(hasSetTextAction()).performTextInput("DEEP")
        rule.onNodeWithText("Showing 1 of 6").assertExists()
        rule.onNodeWithText("Stub Deep").assertExists()
        assertTrue(gone("Stub Legacy"))
    }

    @Test
    fun starredModelIsListedUnderFavourites() {
        openModels()
        rule.onNode(hasContentDescription("Add to favorites") and hasAnyAncestor(hasText("Stub Pro"))).performClick()
        filterStatus("⭐ Favorites")
        rule.waitUntil(5_000) { gone("Stub Swift") }
        rule.onNodeWithText("Stub Pro").assertExists()
        rule.onNodeWithText("Showing 1 of 6").assertExists()

        // Unstarring takes it off the favourites list at once.
        rule.onNodeWithContentDescription("Remove from favorites").performClick()
        rule.waitForText("No favorite models yet")
        assertTrue(gone("Stub Pro"))
    }

    @Test
    fun selectedModelGoesWithTheNextChatAndIsStoredOnTheServer() {
        openModels()
        rule.onNode(hasText("Stub Coder") and hasClickAction()).performClick()
        rule.onNode(hasText("Stub Coder") and hasContentDescription("Select model")).assertExists()
        assertEquals("stub-coder", AppSettings.state.value.selectedModel)
        // The selection is saved to the server on a background thread.
        rule.waitUntil(10_000) { VallerelServerClient.getAccount().getOrNull()?.selectedModel == "stub-coder" }

        // The next chat request carries it: the reply names the model that answered (the
        // stand-in's default would be stub-swift).
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Chat")
        rule.onNode(hasSetTextAction()).performTextInput("which model?")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("[stub-coder] You said: which model?")
    }
}
