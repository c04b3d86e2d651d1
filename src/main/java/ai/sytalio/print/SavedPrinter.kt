/*
 * Describes one configured printer, together with how it is stored and reported. Its fields cover
 * all four connection kinds, but only those that match connection feed the derived values: the
 * raster width, a device identity key and a display location. toJson and fromJson round-trip the
 * stored form, with fromJson filling defaults for missing keys. toReport emits a separate shape
 * that keeps only the active connection's settings, under different key names.
 */
package ai.sytalio.print

import org.json.JSONObject
import java.util.UUID

/**
 * Each new instance gets a random UUID unless an id is passed, so two printers built with no id
 * never share one.
 */
data class SavedPrinter(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val connection: Connection = Connection.NETWORK,
    val host: String = "",
    val port: Int = Discovery.PORT,
    val address: String? = null,          // Bluetooth MAC
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,
    val builtin: String? = null,          // built-in printer code
    val paperMm: Int = 80,                // 58 | 80
    val maker: String? = null,            // make/model/serial included in the report
    val model: String? = null,
    val serial: String? = null,
) {
    /**
     * 58 mm paper maps to 384 dots; every other paperMm value, including 80, maps to 576.
     */
    val dots: Int get() = if (paperMm == 58) 384 else 576

    /** Identifies the physical device, independent of the printer's name. */
    val deviceKey: String
        get() = when (connection) {
            Connection.NETWORK -> "net:$host:$port"
            Connection.USB -> "usb:$usbVendorId:$usbProductId"
            Connection.BLUETOOTH -> "bt:${address?.uppercase()}"
            Connection.BUILTIN -> "builtin:$builtin"
        }

    /** Human-readable location of this printer. */
    val where: String
        get() = when (connection) {
            // The port is shown only when it differs from Discovery.PORT.
            Connection.NETWORK -> if (port == Discovery.PORT) host else "$host:$port"
            // Without a model, the IDs print as 4-digit hex, so vendor 1046 shows as "0416".
            Connection.USB -> "USB " + (model ?: String.format("%04x:%04x", usbVendorId, usbProductId))
            Connection.BLUETOOTH -> "Bluetooth " + listOfNotNull(model, address).joinToString(" ")
            // An unknown brand leaves a trailing space, which the trim below removes.
            Connection.BUILTIN -> "Built-in " + (BuiltinPrinters.brand(builtin) ?: "")
        }.trim()

    /**
     * putOpt skips null fields, and fromJson turns the empty string that optString returns for
     * those absent keys back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("connection", connection.wire)
        .put("host", host).put("port", port).putOpt("address", address)
        .put("usbVendorId", usbVendorId).put("usbProductId", usbProductId)
        .putOpt("builtin", builtin).put("paperMm", paperMm)
        .putOpt("maker", maker).putOpt("model", model).putOpt("serial", serial)

    /** Report entry: name, default flag and connection settings. */
    fun toReport(isDefault: Boolean): JSONObject {
        // The keys differ from toJson (usbId, paperWidthMm), so a report cannot be read back with
        // fromJson.
        val settings = JSONObject().put("connection", connection.wire)
        when (connection) {
            Connection.NETWORK -> settings.put("host", host).put("port", port)
            Connection.USB -> settings.put(
                "usbId",
                String.format("%04x:%04x", usbVendorId, usbProductId),
            )
            Connection.BLUETOOTH -> settings.putOpt("address", address)
            Connection.BUILTIN -> settings.putOpt("builtin", builtin)
        }
        settings.put("paperWidthMm", paperMm)
            .putOpt("maker", maker).putOpt("model", model).putOpt("serial", serial)
        return JSONObject().put("name", name).put("isDefault", isDefault).put("settings", settings)
    }

    companion object {
        /**
         * A missing name makes getString throw JSONException. A missing id gets a fresh UUID, so
         * deviceKey rather than id identifies such an entry across loads.
         */
        fun fromJson(o: JSONObject) = SavedPrinter(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            name = o.getString("name"),
            connection = Connection.of(o.optString("connection").ifEmpty { null }),
            host = o.optString("host"),
            port = o.optInt("port", Discovery.PORT),
            address = o.optString("address").ifEmpty { null },
            usbVendorId = o.optInt("usbVendorId", 0),
            usbProductId = o.optInt("usbProductId", 0),
            builtin = o.optString("builtin").ifEmpty { null },
            paperMm = o.optInt("paperMm", 80),
            maker = o.optString("maker").ifEmpty { null },
            model = o.optString("model").ifEmpty { null },
            serial = o.optString("serial").ifEmpty { null },
        )
    }
}
