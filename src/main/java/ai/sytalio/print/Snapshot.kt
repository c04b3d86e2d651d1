/*
 * Immutable status record of the print client; Updater replaces it via copy, setting update to a
 * newer build or clearing it to null.
 */
package ai.sytalio.print

/**
 * Every field has a default, so Snapshot() gives a starting state with no restaurant, no
 * connection and no problems.
 */
data class Snapshot(
    val restaurant: LinkedRestaurant? = null,
    val connected: Boolean = false,
    val lastContactAt: Long = 0L,
    val lastError: String? = null,
    val lastPrint: String? = null,
    val lastPrintAt: Long = 0L,
    val printerProblems: Map<String, String> = emptyMap(),
    val update: UpdateInfo? = null,
)
