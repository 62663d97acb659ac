/*
 * Turns incoming Firebase messages into local notifications while push is enabled, and passes new
 * tokens to PushRegistrationManager. The title falls back from the notification payload to the
 * data map and then to the app name, but a message without a body is dropped. Tapping the
 * notification either opens an https link externally or brings MainActivity forward with the
 * action and value as extras.
 */
package br.com.mivitec.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import br.com.mivitec.app.MainActivity
import br.com.mivitec.app.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TranscendentalMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistrationManager.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // While push is disabled, messages that still arrive are ignored.
        if (!PushRegistrationManager.isEnabled(applicationContext)) return
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: return
        val action = message.data["action_type"].orEmpty()
        val value = message.data["action_value"].orEmpty()
        val intent = if (action == "open_url" && value.startsWith("https://")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(value))
        } else {
            Intent(this, MainActivity::class.java).apply {
                // These flags reuse an existing MainActivity at the top of the task instead of
                // stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("transcendental_push_action", action)
                putExtra("transcendental_push_value", value)
            }
        }
        // The request code comes from the message id hash, so different messages keep separate
        // PendingIntents. When no id is present, the current time truncated to Int is used
        // instead.
        val pending = PendingIntent.getActivity(
            this,
            message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a second channel, so this call
        // can run for every message.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = getString(R.string.push_channel_description) }
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The notification id follows the same rule as the request code, so a repeated message id
        // replaces the earlier notification.
        manager.notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "transcendental_communications"
    }
}
