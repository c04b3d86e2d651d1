package ai.sytalio.print

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The agent: a foreground service holding the registration, the poll loop and
 * the periodic printer search. The process is kept foreground (visible
 * notification), partial + Wi-Fi locks are held while the loop runs, and an
 * inexact watchdog alarm (see [WatchdogReceiver]) restarts it if the OS kills it.
 *
 * One background thread runs the protocol. Every HTTP call is wrapped;
 * failures back off (capped) and retry.
 */
class PrintService : Service() {

  private val searching = AtomicBoolean(false)
  @Volatile
  private var lastSearchAt = 0L
  private var pollIntervalMs = DEFAULT_POLL_MS
  private var reportedRevision = -1
  // Held while the loop runs; released in onDestroy.
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null
  private lateinit var api: Api

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    AppLog.init(this)
    // A service started with startForegroundService must call startForeground soon, so this runs
    // on every start.
    goForeground()
    scheduleWatchdog(this)
    synchronized(PrintService::class.java) {
      // The thread lives in the companion, so a repeated start or a recreated service instance
      // reuses a live loop instead of starting a second one.
      if (loop == null || loop?.isAlive != true) {
        acquireLocks()
        loop = Thread({ runLoop() }, "print-loop").apply {
          isDaemon = true
          start()
        }
      }
    }
    // STICKY: a kill is answered with a recreate.
    return START_STICKY
  }

  override fun onDestroy() {
    AppLog.warn("print service destroyed")
    // The interrupt wakes any sleep in the loop with InterruptedException, which ends runLoop.
    loop?.interrupt()
    loop = null
    wakeLock?.takeIf { it.isHeld }?.release()
    wifiLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  private fun goForeground() {
    val notification = Notifier.service(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Q on, a foreground service type is passed; the notification id must be non-zero.
      startForeground(1, notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    } else {
      startForeground(1, notification)
    }
  }

  private fun acquireLocks() {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SytaLioPrint:loop").apply {
      // Not reference-counted, so the single release in onDestroy frees it however often acquire
      // ran.
      setReferenceCounted(false)
      acquire()
    }
    @Suppress("DEPRECATION")
    wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
      ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SytaLioPrint:wifi")
      ?.apply { setReferenceCounted(false); acquire() }
  }

  // ── Poll loop ────────────────────────────────────────────────────────

  private fun runLoop() {
    val creds = Config.installCode(this)
    api = Api(Config.apiBaseUrl, creds)
    AppLog.info("SytaLio print client starting guid=$creds api=${Config.apiBaseUrl} version=${BuildConfig.VERSION_NAME}")

    try {
      register()
      var backoff = pollIntervalMs
      while (!Thread.currentThread().isInterrupted) {
        Updater.maybeCheck(this)
        maybeSearchPrinters()
        try {
          // Report again whenever the saved list changed since the last report.
          if (reportedRevision != PrinterStore.revision) reportPrinters(null)
          val res = api.poll()
          // A successful poll resets the backoff to the server's interval; a missing, zero or
          // negative value falls back to pollIntervalMs.
          backoff = res.optLong("pollIntervalMs", pollIntervalMs).takeIf { it > 0 } ?: pollIntervalMs
          ClientState.markContact(restaurantOf(res))
          val jobs = res.optJSONArray("jobs")
          // Jobs run one after another on the loop thread. The !! cannot fail because a null array
          // gives a count of 0.
          for (i in 0 until (jobs?.length() ?: 0)) handleJob(jobs!!.getJSONObject(i))
          val suspend = res.optLong("suspendForMs", 0L)
          if (suspend > 0) {
            AppLog.info("server requested suspension for ${suspend}ms")
            Thread.sleep(suspend)
            // Skips the backoff sleep, so polling resumes right after the suspension ends.
            continue
          }
        } catch (e: ApiException) {
          if (e.status == 404) {
            // Unknown to the server — announce ourselves again.
            AppLog.warn("client unknown to server, re-registering")
            // After re-registering, the loop still sleeps the current backoff before polling
            // again.
            register()
          } else {
            // Any other failure: survive it — log and retry with capped backoff.
            backoff = failed(e, backoff)
          }
        } catch (e: InterruptedException) {
          // Rethrown so the generic catch below cannot swallow it; it ends the loop.
          throw e
        } catch (e: Exception) {
          backoff = failed(e, backoff)
        }
        Thread.sleep(backoff)
      }
    } catch (e: InterruptedException) {
      // Service being destroyed.
      AppLog.info("print loop stopped")
    }
  }

  private fun failed(e: Exception, backoff: Long): Long {
    ClientState.markDisconnected(e.message ?: e.javaClass.simpleName)
    // Doubling is capped: starting from 10000, retries wait 20000, 40000, then 60000 from then on.
    val next = minOf(backoff * 2, MAX_BACKOFF_MS)
    AppLog.error("poll failed, next retry in ${next}ms", e)
    return next
  }

  private fun register() {
    while (true) {
      try {
        val res = api.register(clientInfo())
        // Blocks until registration succeeds, retrying every 30 s. It also resets the poll
        // interval used by the loop.
        pollIntervalMs = res.optLong("pollIntervalMs", DEFAULT_POLL_MS).takeIf { it > 0 } ?: DEFAULT_POLL_MS
        ClientState.markContact(restaurantOf(res))
        AppLog.info("registered clientId=${res.optString("clientId")}")
        reportPrinters(null)
        return
      } catch (e: InterruptedException) {
        throw e
      } catch (e: Exception) {
        ClientState.markDisconnected(e.message ?: e.javaClass.simpleName)
        AppLog.error("register failed, retrying in 30s", e)
        Updater.maybeCheck(this)
        Thread.sleep(30_000)
      }
    }
  }

  private fun clientInfo(): JSONObject =
    JSONObject()
      .put("os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
      .put("hostname", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
      .put("user", "")
      .put("version", BuildConfig.VERSION_NAME)
      .put("flavor", "android")

  /**
   * Publish the saved list to the server. With a job id, a failure is also
   * reported as that job's status rather than only logged.
   */
  private fun reportPrinters(jobId: String?) {
    // The revision is read before the upload, so a change saved during the upload leaves
    // reportedRevision behind and triggers another report on the next pass.
    val revision = PrinterStore.revision
    try {
      api.reportPrinters(PrinterStore.reportJson(this), jobId)
      // Only set on success, so a failed report is retried on every later pass until one goes
      // through.
      reportedRevision = revision
      AppLog.info("reported ${PrinterStore.all(this).size} printers")
    } catch (e: Exception) {
      AppLog.error("printer report failed", e)
      if (jobId != null) reportStatus(jobId, "FAILED", e.message)
    }
  }

  /**
   * Search for printers on a separate thread so the loop keeps polling. Runs
   * on the first loop pass, then hourly; never two searches at once.
   */
  private fun maybeSearchPrinters() {
    // lastSearchAt starts at 0, so the first pass always searches.
    if (System.currentTimeMillis() - lastSearchAt < SEARCH_EVERY_MS) return
    // Only one search runs at a time; a pass that loses the race just skips.
    if (!searching.compareAndSet(false, true)) return
    // Stamped when the search starts, so the hour counts from the start, not from completion.
    lastSearchAt = System.currentTimeMillis()
    Thread({
      try {
        addFoundPrinters()
      } finally {
        searching.set(false)
      }
    }, "printer-search").start()
  }

  /**
   * Look for local and network printers and merge them into the saved list;
   * also used for a server "Query printers" job.
   */
  private fun addFoundPrinters() {
    try {
      val discovery = Discovery(this)
      val found = discovery.findLocal() + discovery.scan()
      PrinterStore.addFound(this, found).filter { it.connection == Connection.USB }.forEach {
        // Request USB access for each found USB printer.
        UsbPrinters.deviceFor(this, it)?.let { device ->
          UsbPrinters.requestPermission(this, device) { }
        }
      }
    } catch (e: InterruptedException) {
      throw e
    } catch (e: Exception) {
      // On failure the saved list stays as it was, and a QUERY_PRINTERS job still reports it.
      AppLog.error("printer search for Pull printers failed; reporting the saved list", e)
    }
  }

  // ── Job handling ─────────────────────────────────────────────────────

  private fun reportStatus(jobId: String, status: String, message: String?) {
    try {
      api.reportJobStatus(jobId, status, message)
    } catch (e: Exception) {
      AppLog.error("job status report failed ($jobId)", e)
    }
  }

  private fun handleJob(job: JSONObject) {
    val id = job.getString("id")
    val type = job.optString("type")
    val data = job.optJSONObject("data") ?: JSONObject()
    try {
      when (type) {
        "QUERY_PRINTERS" -> {
          addFoundPrinters()
          reportPrinters(id)
        }
        "PRINT" -> print(id, job.optString("payloadPath"), data)
        "TEST_PRINT" -> {
          // printerFor has already reported the failure when it returns null.
          val printer = printerFor(id, data) ?: return
          Printing.send(this, printer, Printing.testTicket(printer, printer.name))
          ClientState.notePrint(printer.name, "test page on ${printer.name}")
          reportStatus(id, "COMPLETED", "Printed test page on ${printer.name}")
        }
        "SUSPEND" -> {
          val ms = data.optLong("durationMs", 60_000)
          reportStatus(id, "COMPLETED", "Suspended for ${ms}ms")
          // The status is sent before sleeping so the server sees the job done. The sleep blocks
          // the loop and any jobs after it in the same batch.
          Thread.sleep(ms)
        }
        else -> reportStatus(id, "FAILED", "Unknown job type $type")
      }
    } catch (e: InterruptedException) {
      throw e
    } catch (e: Exception) {
      AppLog.error("job $id ($type) failed", e)
      // Note the problem on the named printer locally as well.
      data.optString("printerName").takeIf { it.isNotEmpty() }
        ?.let { ClientState.notePrinterProblem(it, e.message ?: "print failed") }
      reportStatus(id, "FAILED", e.message ?: e.javaClass.simpleName)
    }
  }

  private fun printerFor(jobId: String, data: JSONObject): SavedPrinter? {
    val name = data.optString("printerName")
    val printer = PrinterStore.byName(this, name)
    if (printer == null) {
      reportStatus(jobId, "FAILED",
        if (name.isEmpty()) "Job missing printerName" else "No printer named \"$name\" on this device")
    }
    return printer
  }

  private fun print(jobId: String, payloadPath: String, data: JSONObject) {
    if (payloadPath.isEmpty()) {
      reportStatus(jobId, "FAILED", "Job missing payloadPath")
      return
    }
    val printer = printerFor(jobId, data) ?: return
    // Zero or negative copies become 1.
    val copies = data.optInt("copies", 1).coerceAtLeast(1)
    // Explicit "esc" → raw ESC/POS; anything else → PDF.
    val format = if (data.optString("format") == "esc") "esc" else "pdf"
    AppLog.info("printing job $jobId on \"${printer.name}\" (${printer.where}) copies=$copies format=$format")

    val payload = api.downloadPayload(payloadPath, format)
    val ticket = if (format == "esc") Printing.rawTicket(payload, copies)
      else Printing.pdfTicket(this, payload, printer, copies)
    Printing.send(this, printer, ticket)

    // For example "1 copy on X" or "3 copies on X".
    val summary = "${copies} cop${if (copies == 1) "y" else "ies"} on ${printer.name}"
    ClientState.notePrint(printer.name, summary)
    reportStatus(jobId, "COMPLETED", "Printed $summary")
  }

  private fun restaurantOf(res: JSONObject): LinkedRestaurant? {
    val r = res.optJSONObject("restaurant") ?: return null
    val id = r.optString("_id")
    val name = r.optString("name")
    // Both id and name must be present, otherwise no restaurant is recorded.
    return if (id.isNotEmpty() && name.isNotEmpty()) LinkedRestaurant(id, name) else null
  }

  companion object {
    private const val DEFAULT_POLL_MS = 10_000L
    private const val MAX_BACKOFF_MS = 60_000L
    private const val SEARCH_EVERY_MS = 60L * 60 * 1000
    private const val WATCHDOG_MS = 15L * 60 * 1000

    @Volatile
    private var loop: Thread? = null

    /** Start (or revive) the service — safe to call from anywhere. */
    fun start(context: Context) {
      try {
        ContextCompat.startForegroundService(context, Intent(context, PrintService::class.java))
      } catch (e: Exception) {
        // A failed start is logged, not fatal.
        AppLog.error("could not start print service", e)
      }
    }

    /**
     * Arm the inexact repeating alarm that lets [WatchdogReceiver] restart the
     * service after an OS kill.
     */
    fun scheduleWatchdog(context: Context) {
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
      // rescheduling replaces the alarm instead of adding one.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val pending = PendingIntent.getBroadcast(
        context, 0, Intent(context, WatchdogReceiver::class.java), flags,
      )
      // Elapsed realtime is unaffected by wall-clock changes and wakes the device; the first
      // firing is one period from now.
      alarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + WATCHDOG_MS,
        WATCHDOG_MS,
        pending,
      )
    }
  }
}
