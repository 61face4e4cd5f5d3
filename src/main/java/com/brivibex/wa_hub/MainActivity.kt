/*
 * The app's start: starts the walkie service, tells it while the app is in front, and shows the
 * thread that a walkie notification opened it for.
 */
package com.brivibex.wa_hub

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
  /** Shows the thread; "team" when the intent names none. */
  private lateinit var view: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    view = TextView(this)
    setContentView(view)
    show(intent)
    WalkieService.start(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    show(intent)
  }

  override fun onResume() {
    super.onResume()
    WalkieState.appVisible = true
  }

  override fun onPause() {
    WalkieState.appVisible = false
    super.onPause()
  }

  private fun show(i: Intent?) {
    view.text = i?.getStringExtra("walkie_thread") ?: "team"
  }
}
