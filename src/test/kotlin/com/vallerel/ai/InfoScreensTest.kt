/*
 * Robolectric tests of the Home, About Us and Contact Us pages opened from the drawer. Each page
 * is checked by its texts, and each contact button must start an activity for its expected link.
 */
package com.vallerel.ai

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Clicks a button and returns the link it opened.
    private fun linkOf(label: String): String {
        // The button is scrolled into view before the click, since the contact buttons may sit
        // below the visible part of the page.
        rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
        // rule.startedLink gives the link that the tap started, which the test then compares with
        // the expected one.
        return rule.startedLink()
    }

    @Test
    fun homeAboutAndContactFromTheDrawer() {
        rule.signUp()

        rule.openFromDrawer("Home")
        rule.waitForText("Welcome to VALLEREL AI")
        rule.onNodeWithText("Your intelligent assistant").assertExists()
        // Home must offer a clickable New chat entry, not only the text.
        rule.onNode(hasText("New chat") and hasClickAction()).assertExists()

        rule.openFromDrawer("About Us")
        rule.waitForText("The app supports local models")
        rule.onNodeWithText("NOVA ASSIST is a versatile", substring = true).assertExists()

        rule.openFromDrawer("Contact Us")
        rule.waitForText("For communication, suggestions and support")
        assertEquals("https://vendor.example", linkOf("Visit website"))
        assertEquals("https://t.me/example_channel", linkOf("Telegram"))
        assertEquals("https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID", linkOf("WhatsApp"))
        assertEquals("https://www.instagram.com/example_account", linkOf("Instagram"))
    }
}
