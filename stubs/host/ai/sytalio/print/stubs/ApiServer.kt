/*
 * Stand-in for the cloud print API server, which can't be reached here: a JDK HttpServer on
 * this machine that speaks the protocol of ai.sytalio.print.Api for real. It is fed from a folder:
 *   restaurant.json  the restaurant linked to every install, {"_id": ..., "name": ...} (none: unlinked)
  *   jobs/<name>.json jobs, each handed out once, in file-name order; a job's payloadPath names a
 *                    file of the folder
 *   any other file   served as it is: payloads, the update manifest
 * A client it doesn't know (it forgets them all on start) gets 404 on everything but register.
 * What it receives is recorded in [received] and printed as it arrives.
 */
package ai.sytalio.print.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val dir: File, private val pollIntervalMs: Long = 500) : Closeable {
    private val clients = ConcurrentHashMap.newKeySet<String>()
    private val jobs = ArrayDeque(
        File(dir, "jobs").listFiles().orEmpty().filter { it.name.endsWith(".json") }
            .sortedBy { it.name }.map { JSONObject(it.readText()) },
    )
    private var port = 0
    private var server: HttpServer? = null

    /** "register <client> <info>", "printers <report>", "status <job> <STATUS> <message>". */
    val received = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:$port"

    init {
        start()
    }

    /** Starts listening (on the same port after a [stop]), knowing no client. */
    fun start() {
        clients.clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        port = server!!.address.port
    }

    fun stop() = server?.stop(0)

    override fun close() {
        stop()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path[0] != "clients" || path.size < 3) return serveFile(exchange)
        val client = path[1]
        val action = path.drop(2).joinToString("/")
        if (action == "register") {
            clients.add(client)
            record("register $client $body")
            return reply(exchange, 200, link().put("clientId", client))
        }
        if (client !in clients) return reply(exchange, 404, JSONObject().put("error", "unknown client $client"))
        when {
            action == "poll" -> {
                val due = synchronized(jobs) { jobs.toList().also { jobs.clear() } }
                reply(exchange, 200, link().put("jobs", JSONArray(due)))
            }
            action == "printers" -> {
                record("printers $body")
                reply(exchange, 200, JSONObject())
            }
            action.startsWith("jobs/") && action.endsWith("/status") -> {
                val status = JSONObject(body)
                record("status ${path[3]} ${status.getString("status")} ${status.optString("message")}")
                reply(exchange, 200, JSONObject())
            }
            else -> reply(exchange, 404, JSONObject().put("error", "no such call"))
        }
    }

    /** The poll interval and the linked restaurant, read from the folder on every answer. */
    private fun link(): JSONObject {
        val restaurant = File(dir, "restaurant.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }
        return JSONObject().put("pollIntervalMs", pollIntervalMs).putOpt("restaurant", restaurant)
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(dir, exchange.requestURI.path).canonicalFile
        if (!file.isFile || !file.path.startsWith(dir.canonicalPath + File.separator)) {
            return reply(exchange, 404, JSONObject().put("error", "no such file"))
        }
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun record(line: String) {
        received.add(line)
        println("[api] $line")
    }
}
