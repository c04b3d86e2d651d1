package ai.sytalio.print

import java.io.IOException

/** The print API answered with a non-2xx [status]. */
class ApiException(val status: Int, message: String) : IOException(message)
