/*
 * Robolectric tests that drive NotesViewModel through real MainActivity instances, against the
 * in-memory HTTP server and keystore stubs. Each test builds a fresh server with one user, anna
 * with PIN 1234, and points notesheet.server at it before any activity starts. seed writes notes
 * straight into the server's store, encrypted with the key derived from anna's PIN, so only that
 * key decrypts them. The view model works asynchronously, so await alternates between draining the
 * main looper and sleeping until a state predicate holds.
 */
package com.welrivel.notesheetplus

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesViewModelTest {
    private val server = NotesServerStub(mapOf("anna" to "1234"))
    private val key = CryptoHelper.deriveKey("1234", "anna")

    @Before
    fun setUp() {
        // In later tests, addProvider finds a provider with this name already registered and
        // returns -1 instead of adding a second one.
        AndroidKeyStoreStub.install()
        System.setProperty("notesheet.server", server.url)
    }

    @After
    fun tearDown() = server.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Polls up to 1000 times with 10 ms sleeps, so about 10 s plus idle time, and runs pending
     * main-looper tasks before each check. It returns the first state that passes, or fails
     * showing the last state seen.
     */
    private fun NotesViewModel.await(check: (UiState) -> Boolean): UiState {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check(uiState.value)) return uiState.value
            Thread.sleep(10)
        }
        throw AssertionError("Zustand nicht erreicht: ${uiState.value}")
    }

    /**
     * setup() runs onCreate, so the new activity's own auto-login attempt starts before this
     * explicit login. The wait ends once loading is over and there is either a login or an error.
     */
    private fun signIn(pin: String = "1234"): MainActivity = start().also {
        it.viewModel.login("anna", pin, it)
        it.viewModel.await { state -> !state.isLoading && (state.isLoggedIn || state.error != null) }
    }

    /**
     * By default the id itself is encrypted, so after decryption both the title and the content
     * equal the id. Passing plain text instead gives a note that fails to decrypt. Notes are keyed
     * by the user id the stub returns, which is "id-" plus the username.
     */
    private fun seed(id: String, time: Long, pinned: Int, text: String = CryptoHelper.encrypt(key, id)) {
        server.notes.getOrPut("id-anna") { mutableMapOf() }[id] = EncryptedNote(id, text, text, "", time, pinned)
    }

    @Test
    fun startSignsInWithSavedCredentials() {
        signIn()
        seed("a", 1, 0)
        // The second activity must sign in on its own, using only what the first login left
        // behind, and then load the seeded note.
        val state = start().viewModel.await { it.notes.isNotEmpty() }
        assertTrue(state.isLoggedIn)
        assertEquals("a", state.notes[0].title)
    }

    @Test
    fun loginChecksPinAndReportsErrors() {
        // A rejected PIN must leave nothing in state except the server's message. It must also
        // leave nothing that would let a fresh activity sign in.
        val wrong = signIn("9999").viewModel.uiState.value
        assertEquals(UiState(error = "Falscher Benutzername oder PIN"), wrong)
        assertEquals(UiState(), start().viewModel.uiState.value)

        seed("a", 1, 0)
        val state = signIn().viewModel.uiState.value
        assertEquals(listOf("anna", "a"), listOf(state.username, state.notes[0].content))

        // With the server stopped, the request fails at the network level, and the view model's
        // error message must begin with Netzwerkfehler.
        server.stop()
        assertTrue(signIn().viewModel.uiState.value.error!!.startsWith("Netzwerkfehler"))
    }

    @Test
    fun logoutResetsStateAndForgetsCredentials() {
        seed("a", 1, 0)
        val activity = signIn()
        val vm = activity.viewModel
        vm.loadNotes()
        vm.logout(activity)
        vm.loadNotes()
        vm.saveNote("n", "x", "y", "Privat")
        // Nine rounds of 99 ms let any request already started finish. After that, the state must
        // be back to the default, the server must still hold only note a, and a new activity must
        // not sign in.
        repeat(9) {
            Thread.sleep(99)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(UiState(), vm.uiState.value)
        assertEquals(setOf("a"), server.notes["id-anna"]!!.keys)
        assertEquals(UiState(), start().viewModel.uiState.value)
    }

    @Test
    fun loadNotesPutsPinnedFirstThenNewestAndShowsUndecryptableAsIs() {
        seed("alt", 1, 0)
        seed("neu", 3, 0)
        seed("angeheftet", 2, 1)
        seed("fremd", 0, 0, "klartext")
        val notes = signIn().viewModel.uiState.value.notes
        // Pinned notes come first (angeheftet), then notes by updated_at in descending order: neu
        // 3, alt 1, fremd 0. fremd holds plain text, so it fails to decrypt and is shown with its
        // raw title.
        assertEquals(listOf("angeheftet", "neu", "alt", "klartext"), notes.map { it.title })
    }

    @Test
    fun saveNoteEncryptsAndReplacesOnEdit() {
        val vm = signIn().viewModel
        vm.saveNote("n1", "Einkauf", "Milch", "Privat")
        vm.await { it.notes.any { note -> note.title == "Einkauf" } }
        vm.saveNote("n1", "Einkauf 2", "Brot", "Privat")
        val notes = vm.await { it.notes.any { note -> note.title == "Einkauf 2" } }.notes
        // Saving the same id twice must replace the note rather than add one, so only Brot
        // remains. The server's copy must hold ciphertext, not the plain content.
        assertEquals(listOf("Brot"), notes.map { it.content })
        assertNotEquals("Brot", server.notes["id-anna"]!!["n1"]!!.content)
        server.stop()
        vm.saveNote("n2", "x", "y", "Privat")
        // A failed save reports a fixed message, not the network text that login uses.
        vm.await { it.error == "Speichern fehlgeschlagen" }
    }

    @Test
    fun deleteNoteRemovesIt() {
        seed("a", 1, 0)
        val vm = signIn().viewModel
        vm.deleteNote("a")
        vm.await { it.notes.isEmpty() }
    }

    @Test
    fun togglePinFlipsTheFlag() {
        seed("a", 1, 0)
        val vm = signIn().viewModel
        vm.togglePin(vm.uiState.value.notes[0])
        // The seeded note starts unpinned (0), so a single toggle must leave it pinned.
        vm.await { it.notes[0].isPinned }
    }

    @Test
    fun toggleTodoLineChecksAndUnchecksKeepingTheMarker() {
        val vm = signIn().viewModel
        vm.saveNote("t", "Liste", "[MODE:TODO]\nMilch\nBrot", "Privat")
        vm.await { it.notes.isNotEmpty() }
        vm.toggleTodoLine("t", 1)
        vm.await { it.notes[0].content == "[MODE:TODO]\nMilch\n[x] Brot" }
        vm.toggleTodoLine("t", 1)
        vm.await { it.notes[0].content == "[MODE:TODO]\nMilch\nBrot" }
    }
}
