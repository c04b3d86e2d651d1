package ai.sytalio.print

import android.content.Context

/**
 * Build-time configuration for the print client.
 */
object Config {

    /** The hosted app API, identical for every install; the system property points a run elsewhere. */
    val apiBaseUrl: String
        get() = System.getProperty("sytalio.apiBaseUrl", BuildConfig.API_BASE_URL).trimEnd('/')

    val isDev: Boolean
        get() = BuildConfig.STAGE == "dev"

    /** The support phone number; empty when none is set. */
    val supportPhone: String
        get() = BuildConfig.SUPPORT_PHONE

    private const val PREFS = "sytalio_print"
    private const val KEY_GUID = "guid"

    /**
     * A pseudo-GUID generated once on first launch, then stored in the app's
     * private prefs so it survives restarts.
     */
    fun installCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_GUID, null)?.let { return it }
        val fresh = System.currentTimeMillis().toString()
        prefs.edit().putString(KEY_GUID, fresh).commit()
        return fresh
    }
}
