package ai.sytalio.print

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloud print API: JSON over HTTP below [baseUrl]; the install code [client] names this
 * client in every path. Any non-2xx answer throws [ApiException] with its status.
 */
class Api(private val baseUrl: String, private val client: String) {

    /** Announces this client; the answer holds clientId, pollIntervalMs and the linked restaurant. */
    fun register(info: JSONObject): JSONObject = json("POST", "register", info)

    /** The queued jobs, pollIntervalMs, an optional suspendForMs and the linked restaurant. */
    fun poll(): JSONObject = json("GET", "poll", null)

    fun reportPrinters(printers: JSONArray, jobId: String?) {
        json("POST", "printers", JSONObject().put("printers", printers).putOpt("jobId", jobId))
    }

    fun reportJobStatus(jobId: String, status: String, message: String?) {
        json("POST", "jobs/$jobId/status", JSONObject().put("status", status).putOpt("message", message))
    }

    /** A job's payload, [format] "pdf" or "esc". */
    fun downloadPayload(path: String, format: String): ByteArray =
        request("GET", "$baseUrl/${path.trimStart('/')}?format=$format", null)

    private fun json(method: String, action: String, body: JSONObject?): JSONObject {
        val text = request(method, "$baseUrl/clients/$client/$action", body).toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun request(method: String, url: String, body: JSONObject?): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            if (status !in 200..299) {
                val detail = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                throw ApiException(status, "$method $url -> HTTP $status $detail".trim())
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
