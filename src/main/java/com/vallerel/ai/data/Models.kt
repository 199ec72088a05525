package com.vallerel.ai.data

/** One chat message; an attached image travels as base64. */
data class Message(
    val text: String,
    val isUser: Boolean,
    val imageBase64: String? = null
)

/** The signed-in user. The login email is the username that per-user storage is keyed on. */
data class User(
    val email: String,
    val displayName: String,
    val createdAt: Long
) {
    val username: String get() = email
}

/** A stored conversation, newest messages last. */
data class Conversation(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val modelUsed: String? = null,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val messages: List<Message> = emptyList()
)
