/*
 * Checks the first launch after freshStart: the splash, then the language chooser, then a login
 * screen in the chosen language, with AppSettings.language holding its code.
 */
package com.vallerel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.vallerel.ai.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsSplashThenLanguageChoiceThenLoginInThatLanguage() {
        // Read at once with no wait, while the splash is still on screen before the language
        // chooser replaces it.
        assertTrue(rule.onAllNodesWithText("Answer ME :)").fetchSemanticsNodes().isNotEmpty())
        rule.waitForText("Choose your language")
        rule.onNodeWithText("Deutsch").performClick()
        rule.clickButton("Continue")
        rule.waitForText("Noch kein Konto? Registrieren")
        assertEquals("de", AppSettings.language.value)
    }
}
