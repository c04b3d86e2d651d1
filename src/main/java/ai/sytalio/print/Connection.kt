package ai.sytalio.print

/** How a printer is reached. */
enum class Connection(val wire: String) {
  NETWORK("network"),

  USB("usb"),

  BLUETOOTH("bluetooth"),

  BUILTIN("builtin");

  companion object {
    /** The connection with this wire name, or [NETWORK] when none matches. */
    fun of(wire: String?): Connection =
      entries.firstOrNull { it.wire == wire } ?: NETWORK
  }
}
