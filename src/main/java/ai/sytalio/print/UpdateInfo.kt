package ai.sytalio.print

/** A newer build that is available for download. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
