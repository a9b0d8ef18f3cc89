/*
 * These are the data shapes passed between the screen state, the view model and the HTTP API. Gson
 * maps EncryptedNote and the request types field by field, so their snake_case names are the JSON
 * keys, and the pin flag is an Int (the tests use 0 and 1). DecryptedNote holds what UiState shows
 * once notes are decrypted.
 */
package com.welrivel.notesheetplus

data class UiState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val username: String? = null,
    val notes: List<DecryptedNote> = emptyList(),
    val error: String? = null
)

data class DecryptedNote(
    val id: String,
    val title: String,
    val content: String,
    val category: String,
    val updatedAt: Long,
    val isPinned: Boolean
)

data class EncryptedNote(
    val id: String,
    val title: String,
    val content: String,
    val category: String,
    val updated_at: Long,
    val is_pinned: Int
)

data class LoginRequest(val username: String, val pin: String)

data class LoginResponse(val success: Boolean, val userId: String?, val username: String?, val error: String?)

data class SaveNoteRequest(
    val id: String,
    val userId: String,
    val title: String,
    val content: String,
    val category: String,
    val is_pinned: Int
)

data class DeleteNoteRequest(val id: String)
