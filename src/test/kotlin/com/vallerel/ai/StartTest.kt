package com.vallerel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
    fun firstStartShowsSplashThenLanguageChoiceThenLogin() {
        assertTrue(rule.onAllNodesWithText("Answer ME :)").fetchSemanticsNodes().isNotEmpty())
        rule.chooseEnglish()
        rule.waitForText("Log in")
    }
}
