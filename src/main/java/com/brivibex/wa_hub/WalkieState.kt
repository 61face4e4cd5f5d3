/*
 * Holds walkie flags shared with the playback service: `enabled` and `loggedIn` are stored in
 * private SharedPreferences, while `appVisible` exists only in memory.
 */
package com.brivibex.wa_hub

import android.content.Context

/**
 * Walkie state shared with the playback service.
 *
 * `enabled` and `loggedIn` persist in SharedPreferences. `appVisible` is
 * kept in memory only; while it is true the service plays nothing.
 */
object WalkieState {
  private const val PREFS = "walkie_native"

  /** True while the app is in front. */
  @Volatile var appVisible: Boolean = false

  /**
   * Defaults to true when never set, so walkie is on until explicitly turned off.
   */
  fun enabled(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)

  fun setEnabled(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", on).apply()
  }

  fun loggedIn(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("logged_in", false)

  fun setLoggedIn(ctx: Context, on: Boolean) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean("logged_in", on).apply()
  }
}
