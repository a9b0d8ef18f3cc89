/*
 * Keeps one user's notes session for the UI. Login sends the name and PIN to the API, then keeps
 * the returned user id and a key derived from the PIN and name; every later note read and write
 * needs both. The UI watches a single StateFlow of UiState, and each step copies the previous
 * value rather than replacing it. Titles and contents are encrypted before saving and decrypted
 * after loading, and every save, delete or pin change ends by reloading the whole list.
 */
package com.welrivel.notesheetplus

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotesViewModel : ViewModel() {

    private val api = NotesApi.create()

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Set together on a successful login and cleared together on logout; while either is null,
     * loadNotes and saveNote return without doing anything.
     */
    private var currentUserId: String? = null
    private var cryptoKey: SecretKey? = null

    /**
     * Logs in only when both name and PIN are stored, and passes saveAuth = false because these
     * values are already in the preferences.
     */
    fun tryAutoLogin(context: Context) {
        val prefs = EncryptedSharedPreferences.create(
            context, "auth_prefs",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val savedUsername = prefs.getString("username", null)
        val savedPin = prefs.getString("pin", null)
        if (savedUsername != null && savedPin != null) {
            login(savedUsername, savedPin, context, saveAuth = false)
        }
    }

    fun login(username: String, pin: String, context: Context? = null, saveAuth: Boolean = true) {
        viewModelScope.launch {
            // Clears the error so that a message left from an earlier attempt is not shown during
            // this one.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val response = withContext(Dispatchers.IO) {
                    api.login(LoginRequest(username, pin))
                }
                // A success flag without a user id still counts as a failed login.
                if (response.success && response.userId != null) {
                    currentUserId = response.userId
                    // Uses the name the server returns if there is one, otherwise the typed one,
                    // and runs the derivation off the main thread.
                    cryptoKey = withContext(Dispatchers.Default) {
                        CryptoHelper.deriveKey(pin, response.username ?: username)
                    }

                    if (saveAuth && context != null) {
                        val prefs = EncryptedSharedPreferences.create(
                            context, "auth_prefs",
                            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        )
                        // Stores the name as typed, even when the server returned a different
                        // spelling.
                        prefs.edit().putString("username", username).putString("pin", pin).apply()
                    }

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        username = response.username ?: username
                    )
                    // Runs after currentUserId and cryptoKey are set above, because loadNotes
                    // needs both.
                    loadNotes()
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = response.error ?: "Login fehlgeschlagen"
                    )
                }
            } catch (e: Exception) {
                // Failures in the request, in key derivation or in the preferences all end up here
                // with the same network message.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Netzwerkfehler: ${e.message}")
            }
        }
    }

    fun logout(context: Context) {
        val prefs = EncryptedSharedPreferences.create(
            context, "auth_prefs",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        prefs.edit().clear().apply()

        currentUserId = null
        cryptoKey = null
        // A fresh UiState also removes the notes, username and any error from the screen.
        _uiState.value = UiState()
    }

    fun loadNotes() {
        val userId = currentUserId ?: return
        val key = cryptoKey ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val encryptedNotes = withContext(Dispatchers.IO) { api.getNotes(userId) }
                // Sorts pinned notes first and newest updatedAt first within each group, so an old
                // pinned note still appears above a new unpinned one.
                val notes = withContext(Dispatchers.Default) {
                    encryptedNotes.map {
                        DecryptedNote(
                            id = it.id,
                            title = CryptoHelper.decrypt(key, it.title) ?: it.title,
                            content = CryptoHelper.decrypt(key, it.content) ?: it.content,
                            category = it.category,
                            updatedAt = it.updated_at,
                            isPinned = it.is_pinned == 1
                        )
                    }.sortedWith(compareByDescending<DecryptedNote> { it.isPinned }.thenByDescending { it.updatedAt })
                }
                // A load still running at logout shows nothing.
                if (currentUserId != userId) return@launch
                _uiState.value = _uiState.value.copy(isLoading = false, notes = notes)
            } catch (e: Exception) {
                // The notes already on screen stay, and only the error and loading flag change.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Fehler beim Laden")
            }
        }
    }

    fun saveNote(id: String, title: String, content: String, category: String, isPinned: Boolean = false) {
        val userId = currentUserId ?: return
        val key = cryptoKey ?: return
        viewModelScope.launch {
            try {
                val (encTitle, encContent) = withContext(Dispatchers.Default) {
                    CryptoHelper.encrypt(key, title) to CryptoHelper.encrypt(key, content)
                }
                withContext(Dispatchers.IO) {
                    api.saveNote(SaveNoteRequest(id, userId, encTitle, encContent, category, if (isPinned) 1 else 0))
                }
                // Reloads from the server instead of patching the local list, so the list shows
                // what was actually stored.
                loadNotes()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Speichern fehlgeschlagen")
            }
        }
    }

    /**
     * Does not check for a login, but the reload that follows does nothing while logged out.
     */
    fun deleteNote(id: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.deleteNote(DeleteNoteRequest(id)) }
                loadNotes()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Löschen fehlgeschlagen")
            }
        }
    }

    fun togglePin(note: DecryptedNote) {
        // Re-encrypts and saves the whole note just to flip the pin flag.
        saveNote(note.id, note.title, note.content, note.category, !note.isPinned)
    }

    fun toggleTodoLine(noteId: String, lineIndex: Int) {
        val note = _uiState.value.notes.find { it.id == noteId } ?: return
        
        var content = note.content
        if (content.startsWith("[MODE:TODO]\n")) {
            content = content.removePrefix("[MODE:TODO]\n")
        }
        
        val lines = content.lines().toMutableList()
        // An index out of range changes no line, but the note is still saved with the marker.
        if (lineIndex >= 0 && lineIndex < lines.size) {
            val line = lines[lineIndex]
            if (line.startsWith("[x] ")) {
                // Only the leading prefix is removed, because startsWith confirmed it is the first
                // match.
                lines[lineIndex] = line.replaceFirst("[x] ", "")
            } else {
                lines[lineIndex] = "[x] " + line
            }
        }
        
        val newContent = "[MODE:TODO]\n" + lines.joinToString("\n")
        saveNote(note.id, note.title, newContent, note.category, note.isPinned)
    }
}
