/*
 * Serializable record of one published release; every field except the version name and code has a
 * default, so input missing those fields still decodes, to blank or empty values.
 */
package com.quaririo.zhengdian.data.update

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val downloadUrl: String = "",
    val pageUrl: String = "",
    val updatedAt: String = "",
    val notes: List<String> = emptyList(),
) {
    /**
     * Page link wins over download link; when both are blank it falls back to a fixed address, so
     * the result is never blank.
     */
    val preferredOpenUrl: String
        get() = pageUrl.ifBlank { downloadUrl }.ifBlank { "https://updates.example/android.html" }

    /** Release tag, e.g. "v1.4". */
    val tag: String
        get() = "v$versionName"

    val versionWithBuild: String
        get() = AppUpdateChecker.formatVersion(versionName, versionCode)

    /**
     * Plain form without the delegated formatting, e.g. name "1.4" with code 14 gives "1.4 (14)".
     */
    val versionWithoutPrefix: String
        get() = "$versionName ($versionCode)"
}
