/*
 * Each instance owns its own NotesViewModel and calls tryAutoLogin on it, passing itself, during
 * onCreate.
 */
package com.welrivel.notesheetplus

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    val viewModel = NotesViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.tryAutoLogin(this)
    }
}
