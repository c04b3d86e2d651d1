package ai.sytalio.print

import android.os.Handler
import android.os.Looper

/**
 * Process-wide live status of the client.
 *
 * Other parts of the app report into [update]; the screen only reads, through
 * [current] or [listen].
 */
object ClientState {

  @Volatile var current: Snapshot = Snapshot()
    private set

  private val listeners = mutableSetOf<(Snapshot) -> Unit>()
  private val main = Handler(Looper.getMainLooper())

  /** Apply a change. Callable from any thread; listeners are called on the main thread. */
  @Synchronized fun update(change: (Snapshot) -> Snapshot) {
    current = change(current)
    val snapshot = current
    val targets = listeners.toList()
    main.post { targets.forEach { it(snapshot) } }
  }

  /**
   * Watch the state. The listener gets the current state right away, on the
   * main thread. Returns the unsubscribe.
   */
  @Synchronized fun listen(listener: (Snapshot) -> Unit): () -> Unit {
    listeners.add(listener)
    main.post { listener(current) }
    return { synchronized(this) { listeners.remove(listener) } }
  }

  /** Reached the server; clears the last error. */
  fun markContact(restaurant: LinkedRestaurant?) = update {
    it.copy(
      restaurant = restaurant,
      connected = true,
      lastContactAt = System.currentTimeMillis(),
      lastError = null,
    )
  }

  fun markDisconnected(error: String) = update {
    it.copy(connected = false, lastError = error)
  }

  /** A job reached paper. A successful print clears that printer's problem. */
  fun notePrint(printer: String, what: String) = update {
    it.copy(
      lastPrint = what,
      lastPrintAt = System.currentTimeMillis(),
      printerProblems = it.printerProblems - printer,
    )
  }

  /** Record the latest problem of one printer. */
  fun notePrinterProblem(printer: String, problem: String) = update {
    it.copy(printerProblems = it.printerProblems + (printer to problem))
  }
}
