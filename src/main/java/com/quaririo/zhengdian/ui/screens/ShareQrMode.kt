/*
 * Defines the QR mode for share cards and parses it from stored raw strings, falling back to a
 * default on null or unknown input. The top-level functions store the last chosen mode in private
 * shared preferences and read it back.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context

enum class ShareQrMode(
  val rawValue: String
) {
  LOCATION("location"),
  APP("app"),
  NONE("none");

  companion object {
    fun fromRaw(raw: String?): ShareQrMode {
      // A null or unrecognized raw value yields LOCATION.
      return entries.firstOrNull { it.rawValue == raw } ?: LOCATION
    }

    fun fromRaw(
      raw: String?,
      defaultMode: ShareQrMode
    ): ShareQrMode {
      // Uses the same lookup, but the caller chooses the fallback.
      return entries.firstOrNull { it.rawValue == raw } ?: defaultMode
    }
  }
}

private const val SHARE_PREFS = "share_card"
private const val KEY_PREFERRED_QR_MODE = "preferred_qr_mode"

/** The QR mode last picked for share cards and posters; LOCATION until one is picked. */
internal fun loadPreferredQrMode(context: Context): ShareQrMode =
    ShareQrMode.fromRaw(
        context.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE).getString(KEY_PREFERRED_QR_MODE, null),
    )

/**
 * Stores the raw value so that fromRaw can parse it back. apply writes to disk asynchronously, but
 * a later load sees the new value in memory.
 */
internal fun savePreferredQrMode(context: Context, mode: ShareQrMode) {
    context.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_PREFERRED_QR_MODE, mode.rawValue)
        .apply()
}
