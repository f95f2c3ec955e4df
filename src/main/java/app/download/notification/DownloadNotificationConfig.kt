/*
 * Holds what the notification manager needs for each scene: the request, a fixed notification id
 * and a reused builder.
 */
package app.download.notification

import app.download.request.DownloadRequest
import androidx.core.app.NotificationCompat

internal data class DownloadNotificationConfig(
    val scene: String,
    val request: DownloadRequest,
    val notificationId: Int,
    val notificationBuilder: NotificationCompat.Builder,
)
