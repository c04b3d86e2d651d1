/*
 * Builds the app's notifications on two channels: service() returns the ongoing notification the
 * print service shows while it runs, and updateAvailable() posts an offer that opens the update's
 * URL and clears itself when tapped. Each method creates its channel just before building, so
 * neither relies on another call having set channels up first; creating a channel that already
 * exists leaves it in place.
 */
package ai.sytalio.print

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The app's notifications: the print service's ongoing one and the update offer. */
object Notifier {
    /**
     * Channel ids; changing one creates a new channel and leaves the old one, with the user's
     * settings for it, behind.
     */
    private const val CHANNEL_SERVICE = "service"
    private const val CHANNEL_UPDATE = "update"
    /**
     * A fixed id, so a later offer replaces the one already shown instead of adding a second.
     */
    private const val UPDATE_ID = 2

    /** The foreground service's notification; tapping it opens the main screen. */
    fun service(context: Context): Notification {
        // Low importance keeps the ongoing notification silent.
        channel(context, CHANNEL_SERVICE, R.string.notif_channel, NotificationManagerCompat.IMPORTANCE_LOW)
        val open = Intent(context, MainActivity::class.java)
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notif_running))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    /** Offers a newer build; tapping it opens the download. */
    fun updateAvailable(context: Context, info: UpdateInfo) {
        channel(context, CHANNEL_UPDATE, R.string.notif_channel_update, NotificationManagerCompat.IMPORTANCE_DEFAULT)
        // ACTION_VIEW on the parsed URL hands the link to whichever app handles it.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
        // As in service(), FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val notification = NotificationCompat.Builder(context, CHANNEL_UPDATE)
            .setSmallIcon(R.drawable.ic_print)
            .setContentTitle(context.getString(R.string.notif_update_title))
            .setContentText(context.getString(R.string.notif_update_text, info.versionName))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(context).notify(UPDATE_ID, notification)
    }

    private fun channel(context: Context, id: String, name: Int, importance: Int) {
        // On Android versions before channels exist, this call does nothing.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(id, importance).setName(context.getString(name)).build(),
        )
    }
}
