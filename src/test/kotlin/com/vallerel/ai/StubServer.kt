package com.vallerel.ai

import com.vallerel.ai.stubs.StubBackend

/**
 * The one stand-in backend of a test JVM, started on first use. Tests reach it through `backend`,
 * which also points the app at it, e.g. StubServer.backend.setPlan(email, "pro").
 */
object StubServer {
    const val BASE_PROPERTY = "vallerel.api.base"

    private val instance: StubBackend by lazy { StubBackend().start() }

    // The property is set on every use, so a test that cleared it still reaches the stand-in.
    val backend: StubBackend
        get() = instance.also { System.setProperty(BASE_PROPERTY, it.baseUrl) }
}
