package ai.sytalio.print

/**
 * One printer found by any discovery method, in a shape every connection type fits, so the
 * picker can talk about it without caring how it was found.
 */
data class FoundPrinter(
    val host: String = "",            // network
    val port: Int = Discovery.PORT,   // network
    val confirmed: Boolean,
    val maker: String? = null,        // as the printer reported it
    val model: String? = null,
    val serial: String? = null,
    val announcedName: String? = null, // what the printer calls itself, the fallback title
    val officePrinter: Boolean = false,
    val connection: Connection = Connection.NETWORK,
    val address: String? = null,      // bluetooth mac
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,        // usb
    val builtin: String? = null,      // builtin kind
    val paperMm: Int? = null,         // whatever discovery could learn about the paper
    val needsPermission: Boolean = false,
) {
    /** Maker and model, else the announced name, else a generic title for the connection type. */
    val label: String
        get() = listOfNotNull(maker, model).joinToString(" ").ifBlank {
            // Reached when maker and model are both missing or blank, so an empty maker string
            // still falls through to the announced name.
            announcedName ?: when (connection) {
                Connection.BUILTIN -> "Built-in printer"
                // An unnamed Bluetooth printer is titled by its MAC address, which at least tells
                // two devices apart.
                Connection.BLUETOOTH -> address ?: "Bluetooth printer"
                else -> "Receipt printer"
            }
        }

    /** The record to save when this printer is picked, under the given name and paper width. */
    fun draft(name: String = "", paperMm: Int = this.paperMm ?: 80) = SavedPrinter(
        name = name, connection = connection,
        host = host, port = port, address = address,
        usbVendorId = usbVendorId, usbProductId = usbProductId,
        builtin = builtin, paperMm = paperMm,
        maker = maker, model = model, serial = serial,
    )

    /** Whether [p] refers to the same device, regardless of its name or paper width. */
    fun matches(p: SavedPrinter): Boolean = p.connection == connection && when (connection) {
        Connection.NETWORK -> p.host == host && p.port == port
        // MAC addresses are compared ignoring case, so "aa:bb" and "AA:BB" are the same device.
        Connection.BLUETOOTH -> p.address.equals(address, true)
        // Serials are compared only when both sides have one, so a printer that reports no serial
        // matches any saved one with the same vendor and product ids.
        Connection.USB -> p.usbVendorId == usbVendorId && p.usbProductId == usbProductId &&
            (p.serial == null || serial == null || p.serial == serial)
        Connection.BUILTIN -> p.builtin == builtin
    }

}
