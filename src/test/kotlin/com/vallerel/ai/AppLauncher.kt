package com.vallerel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app for a look, not a test (the default test run leaves it out): the stand-in server,
 * then MainActivity under Robolectric pointed at it; prints the texts of the splash and of the
 * first screen after it. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    init { println("Stand-in server: " + StubServer.backend.baseUrl) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun printScreen(name: String) {
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        }
        println("$name shows:\n  " + texts.joinToString("\n  "))
    }

    @Test
    fun start() {
        printScreen("Splash")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        printScreen("First screen")
    }
}
