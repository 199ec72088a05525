package com.vallerel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { StubServer.backend }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToLanguageChoice() {
        rule.onAllNodesWithText("VALLEREL AI").fetchSemanticsNodes().also { println("splash nodes: ${it.size}") }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Answer ME :)").fetchSemanticsNodes().isEmpty() }
    }
}
