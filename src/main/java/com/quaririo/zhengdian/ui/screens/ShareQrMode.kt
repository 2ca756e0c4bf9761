package com.quaririo.zhengdian.ui.screens

enum class ShareQrMode(
  val rawValue: String
) {
  LOCATION("location"),
  APP("app"),
  NONE("none");

  companion object {
    /**
     * A null or unknown raw value falls back to LOCATION.
     */
    fun fromRaw(raw: String?): ShareQrMode {
      return entries.firstOrNull { it.rawValue == raw } ?: LOCATION
    }

    fun fromRaw(
      raw: String?,
      defaultMode: ShareQrMode
    ): ShareQrMode {
      // Same lookup, but the caller chooses the fallback.
      return entries.firstOrNull { it.rawValue == raw } ?: defaultMode
    }
  }
}
