// Stand-in for the notes server, which cannot be had: an in-memory HTTP server on localhost
// answering NotesApi's calls. Used by the tests only.
package com.welrivel.notesheetplus

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Binds a free localhost port and starts serving in the constructor; each route answers status 200
 * with its handler's result as JSON, and all handlers run under one lock while sharing the notes
 * map.
 */
class NotesServerStub(private val pins: Map<String, String>) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val notes = mutableMapOf<String, MutableMap<String, EncryptedNote>>()
    val url get() = "http://localhost:${server.address.port}/"

    init {
        route("/login") {
            val request = read(it, LoginRequest::class.java)
            if (pins[request.username] == request.pin) {
                LoginResponse(true, "id-" + request.username, request.username, null)
            } else {
                LoginResponse(false, null, null, "Falscher Benutzername oder PIN")
            }
        }
        route("/notes") {
            val userId = it.requestURI.query.substringAfter("userId=")
            notes[userId]?.values?.toList() ?: emptyList<EncryptedNote>()
        }
        route("/save") {
            val r = read(it, SaveNoteRequest::class.java)
            val note = EncryptedNote(r.id, r.title, r.content, r.category, System.currentTimeMillis(), r.is_pinned)
            notes.getOrPut(r.userId) { mutableMapOf() }[r.id] = note
        }
        route("/delete") {
            val id = read(it, DeleteNoteRequest::class.java).id
            notes.values.forEach { userNotes -> userNotes.remove(id) }
        }
        server.start()
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T =
        gson.fromJson(exchange.requestBody.reader(), type)

    private fun route(path: String, answer: (HttpExchange) -> Any) = server.createContext(path) {
        val body = synchronized(this) { gson.toJson(answer(it)) }.toByteArray()
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.use { out -> out.write(body) }
    }

    fun stop() = server.stop(0)
}
