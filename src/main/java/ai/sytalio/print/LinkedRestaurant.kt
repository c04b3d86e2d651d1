package ai.sytalio.print

/** The restaurant this install is linked to on the server. */
data class LinkedRestaurant(val id: String, val name: String)
