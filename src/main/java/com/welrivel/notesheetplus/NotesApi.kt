/*
 * A Retrofit interface for the notes backend. It logs in, fetches a user's encrypted notes, and
 * saves or deletes a note, all as suspend calls whose bodies Gson converts to and from JSON.
 */
package com.welrivel.notesheetplus

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotesApi {
    @POST("login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("notes")
    suspend fun getNotes(@Query("userId") userId: String): List<EncryptedNote>

    @POST("save")
    suspend fun saveNote(@Body request: SaveNoteRequest)

    @POST("delete")
    suspend fun deleteNote(@Body request: DeleteNoteRequest)

    companion object {
        // The base URL comes from the notesheet.server system property, which the tests point at
        // their local server. If the property is absent, a fixed local default is used.
        fun create(): NotesApi = Retrofit.Builder()
            .baseUrl(System.getProperty("notesheet.server", "http://localhost:8080/")!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NotesApi::class.java)
    }
}
