/*
 * Calls AuthManager and VallerelServerClient directly, with no screen, against the StubServer
 * backend. freshStart clears AuthManager and initAuth sets it up again before each test, so every
 * test starts with no session. The error cases compare the server's own message, or the app's
 * message when no request goes out or the reply is not JSON.
 */
package com.vallerel.ai

import androidx.test.core.app.ApplicationProvider
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.network.VallerelServerClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    init { freshStart() }

    @Before
    fun initAuth() = AuthManager.initialize(ApplicationProvider.getApplicationContext())

    @Test
    fun registerThenChatRoundTrip() {
        val email = newEmail()
        // Registering also signs the user in and stores the token that the chat and account calls
        // below send.
        val user = runBlocking { AuthManager.register(email, PASSWORD, "Round Trip") }.getOrThrow()
        assertEquals(email, user.email)
        assertEquals(email, AuthManager.state.value.loggedInUser?.email)

        // The client sends the token AuthManager stored, and the reply echoes the message.
        val reply = VallerelServerClient.chat("hello there", emptyList(), null, 256, 0.7f).getOrThrow()
        assertEquals("[stub-swift] You said: hello there", reply.text)
        val account = VallerelServerClient.getAccount().getOrThrow()
        assertEquals(email, account.email)
        // The single chat above is the only request counted against this fresh account.
        assertEquals(1, account.dailyUsed)
    }

    @Test
    fun withoutTokenTheServersMessageIsTheError() {
        AuthManager.logout()
        assertEquals("Sign-in required: missing or invalid token", VallerelServerClient.getAccount().exceptionOrNull()?.message)
        // The model list is not asked for at all without a token.
        assertEquals("جلسه کاربر معتبر نیست. لطفاً دوباره وارد حساب شوید.", VallerelServerClient.getModels().exceptionOrNull()?.message)
    }

    @Test
    fun registeringATakenEmailShowsTheServersMessage() {
        val email = newEmail()
        runBlocking { AuthManager.register(email, PASSWORD, "First") }.getOrThrow()
        AuthManager.logout()
        // The first account stays on the server after logout, so the same email is refused.
        val again = runBlocking { AuthManager.register(email, PASSWORD, "Second") }
        assertEquals("An account with this email already exists", again.exceptionOrNull()?.message)
    }

    @Test
    fun nonJsonErrorFallsBackToTheStatusText() {
        // Outside /api the stand-in's HTTP server answers 404 with an HTML page.
        System.setProperty(StubServer.BASE_PROPERTY, StubServer.backend.baseUrl.removeSuffix("/api") + "/missing")
        // The base property now points outside /api, so both the health check and the login get
        // the HTML 404 page.
        try {
            assertEquals("خطای سرور (404)", VallerelServerClient.health().exceptionOrNull()?.message)
            val login = runBlocking { AuthManager.login(newEmail(), PASSWORD) }
            assertEquals("خطای سرور (404)", login.exceptionOrNull()?.message)
        } finally {
            // Reading backend runs its getter, which sets the base property back to the backend's
            // URL for the tests that follow.
            StubServer.backend
        }
    }
}
