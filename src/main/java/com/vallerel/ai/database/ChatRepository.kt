/*
 * Keeps each user's chat conversations in memory as observable state flows and mirrors every
 * change into a per-user SharedPreferences file as JSON. initialize must run before bindUser,
 * which opens that user's file, loads the conversations and restores the active id. Until a user
 * is bound, mutations change only the flows. Each mutating method replaces the whole list with a
 * new one and then calls save, which rewrites every conversation together with the active id.
 * unbind empties the flows but leaves the stored file as it was.
 */
package com.vallerel.ai.database

import android.content.Context
import android.content.SharedPreferences
import com.vallerel.ai.data.Conversation
import com.vallerel.ai.data.Message
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object ChatRepository {
    /**
     * The username is appended to this prefix, so each user gets a separate file: user "u1" reads
     * "vallerel_chat_repository_v2_u1".
     */
    private const val PREFIX = "vallerel_chat_repository_v2"
    private const val KEY_CONVERSATIONS = "conversations"
    private const val KEY_ACTIVE = "active_conversation"

    /**
     * Reassigned on each bindUser for a new user, and checked with isInitialized in save because
     * it is unset before the first bind.
     */
    private lateinit var prefs: SharedPreferences
    private var appContext: Context? = null
    private var boundUser: String? = null

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _activeId = MutableStateFlow<String?>(null)
    val activeId: StateFlow<String?> = _activeId.asStateFlow()

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns silently if initialize has not run. Binding the same user again keeps the current
     * in-memory state instead of reloading it.
     */
    fun bindUser(username: String) {
        val ctx = appContext ?: return
        if (boundUser == username && ::prefs.isInitialized) return
        boundUser = username
        prefs = ctx.getSharedPreferences("${PREFIX}_$username", Context.MODE_PRIVATE)
        load()
        if (_conversations.value.isEmpty()) {
            _activeId.value = null
        } else {
            val saved = prefs.getString(KEY_ACTIVE, null)
            // A saved active id is used only if that conversation still exists. Otherwise the
            // first one is chosen, which after load's sort is the most recently updated.
            _activeId.value = if (saved != null && _conversations.value.any { it.id == saved }) saved else _conversations.value.first().id
        }
    }

    /**
     * Clearing boundUser also makes a later bindUser for the same user reload from its file,
     * because the early-return check no longer matches.
     */
    fun unbind() {
        boundUser = null
        _conversations.value = emptyList()
        _activeId.value = null
    }

    fun createConversation(title: String = "New chat"): Conversation {
        val now = System.currentTimeMillis()
        val conversation = Conversation(
            id = UUID.randomUUID().toString(),
            title = title,
            createdAt = now,
            updatedAt = now
        )
        // The new conversation goes to the front of the list and becomes active without
        // re-sorting.
        _conversations.value = listOf(conversation) + _conversations.value
        _activeId.value = conversation.id
        save()
        return conversation
    }

    fun setActive(id: String) {
        if (_conversations.value.any { it.id == id }) {
            _activeId.value = id
            save()
        }
    }

    fun active(): Conversation? = _conversations.value.firstOrNull { it.id == _activeId.value }

    fun get(id: String): Conversation? = _conversations.value.firstOrNull { it.id == id }

    fun addMessage(id: String, message: Message) {
        // The conversation's updatedAt is bumped and the list is re-sorted by updatedAt alone, so
        // pinned conversations are not grouped first by this call.
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id != id) return@map conversation
            // The first user message names the chat. A 60-character question becomes its first 42
            // characters, while a blank message keeps the existing title.
            val nextTitle = if (conversation.messages.isEmpty() && message.isUser) {
                message.text.take(42).ifBlank { conversation.title }
            } else {
                conversation.title
            }
            conversation.copy(
                title = nextTitle,
                messages = conversation.messages + message,
                updatedAt = System.currentTimeMillis()
            )
        }.sortedByDescending { it.updatedAt }
        save()
    }

    /**
     * With persist false, only memory and the flows change, so the text reaches disk with the next
     * save from any mutation. Conversations without messages are left as they are, and the list is
     * not re-sorted.
     */
    fun updateLastMessageText(id: String, text: String, persist: Boolean = true) {
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id != id || conversation.messages.isEmpty()) return@map conversation
            val messages = conversation.messages.dropLast(1) + conversation.messages.last().copy(text = text)
            conversation.copy(messages = messages, updatedAt = System.currentTimeMillis())
        }
        if (persist) save()
    }

    /**
     * Returns without saving when the id is unknown, when there are no messages, or when the last
     * message has non-blank text. updatedAt is not changed.
     */
    fun dropLastMessageIfBlank(id: String) {
        val conversation = _conversations.value.firstOrNull { it.id == id } ?: return
        val last = conversation.messages.lastOrNull() ?: return
        if (last.text.isBlank()) {
            _conversations.value = _conversations.value.map { item ->
                if (item.id != id) item else item.copy(messages = item.messages.dropLast(1))
            }
            save()
        }
    }

    fun setModelUsed(id: String, model: String?) {
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id == id) conversation.copy(modelUsed = model, updatedAt = System.currentTimeMillis()) else conversation
        }
        save()
    }

    fun togglePinned(id: String) {
        // The list is sorted with pinned conversations first and newest first within each group.
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id == id) conversation.copy(pinned = !conversation.pinned) else conversation
        }.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt })
        save()
    }

    /**
     * Only the flag flips; updatedAt and order stay unchanged.
     */
    fun toggleArchived(id: String) {
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id == id) conversation.copy(archived = !conversation.archived) else conversation
        }
        save()
    }

    fun rename(id: String, title: String) {
        // For example, "  Trip  " becomes "Trip" and "   " becomes "New chat".
        val cleanTitle = title.trim().ifBlank { "New chat" }
        _conversations.value = _conversations.value.map { conversation ->
            if (conversation.id == id) conversation.copy(title = cleanTitle, updatedAt = System.currentTimeMillis()) else conversation
        }
        save()
    }

    fun delete(id: String) {
        val remaining = _conversations.value.filterNot { it.id == id }
        _conversations.value = remaining
        // If the active conversation was deleted, the new first entry becomes active, or null if
        // none remain.
        if (_activeId.value == id) _activeId.value = remaining.firstOrNull()?.id
        // An emptied list is refilled by createConversation, which also saves and sets the new
        // active id.
        if (_conversations.value.isEmpty()) createConversation() else save()
    }

    fun clearAll() {
        _conversations.value = emptyList()
        _activeId.value = null
        // The empty list is written first, and createConversation then writes again, leaving
        // exactly one fresh active conversation.
        save()
        createConversation()
    }

    private fun save() {
        // Nothing is persisted while no user is bound, so after unbind no change reaches the last
        // user's file.
        if (!::prefs.isInitialized || boundUser == null) return
        val array = JSONArray()
        _conversations.value.forEach { conversation ->
            val messages = JSONArray()
            conversation.messages.forEach { message ->
                messages.put(JSONObject().apply {
                    put("text", message.text)
                    put("isUser", message.isUser)
                    // The image key is written only when an image exists. load maps a missing or
                    // blank key back to null.
                    message.imageBase64?.let { put("image", it) }
                })
            }
            array.put(JSONObject().apply {
                put("id", conversation.id)
                put("title", conversation.title)
                put("createdAt", conversation.createdAt)
                put("updatedAt", conversation.updatedAt)
                // load turns a missing or blank modelUsed back into null.
                put("modelUsed", conversation.modelUsed)
                put("pinned", conversation.pinned)
                put("archived", conversation.archived)
                put("messages", messages)
            })
        }
        // Both keys go in one edit, and apply writes asynchronously. A null active id passed to
        // putString removes the key, so bindUser later falls back to the first conversation.
        prefs.edit()
            .putString(KEY_CONVERSATIONS, array.toString())
            .putString(KEY_ACTIVE, _activeId.value)
            .apply()
    }

    private fun load() {
        // With no stored list, the user starts with no conversations.
        val raw = prefs.getString(KEY_CONVERSATIONS, null) ?: run {
            _conversations.value = emptyList()
            return
        }
        // Any parse error discards the whole stored list, because loaded is published only after
        // every item parses.
        runCatching {
            val array = JSONArray(raw)
            val loaded = mutableListOf<Conversation>()
            for (i in 0 until array.length()) {
                // Missing fields fall back to defaults: empty id and text, false flags, and 0
                // timestamps.
                val item = array.getJSONObject(i)
                val messagesJson = item.optJSONArray("messages") ?: JSONArray()
                val messages = mutableListOf<Message>()
                for (j in 0 until messagesJson.length()) {
                    val message = messagesJson.getJSONObject(j)
                    messages.add(
                        Message(
                            text = message.optString("text"),
                            isUser = message.optBoolean("isUser"),
                            imageBase64 = message.optString("image", "").ifBlank { null }
                        )
                    )
                }
                loaded.add(
                    Conversation(
                        id = item.optString("id"),
                        title = item.optString("title", "New chat"),
                        createdAt = item.optLong("createdAt"),
                        updatedAt = item.optLong("updatedAt"),
                        modelUsed = item.optString("modelUsed").ifBlank { null },
                        pinned = item.optBoolean("pinned", false),
                        archived = item.optBoolean("archived", false),
                        messages = messages
                    )
                )
            }
            // Sorting uses updatedAt only, so pinned conversations are not moved first after
            // loading.
            _conversations.value = loaded.sortedByDescending { it.updatedAt }
        }.onFailure {
            _conversations.value = emptyList()
        }
    }
}
