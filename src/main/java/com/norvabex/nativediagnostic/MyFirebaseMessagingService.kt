/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are only logged. A message with a
 * notification payload becomes a system notification that opens MainActivity, with stock text
 * standing in for a missing title or body. Data payloads are logged and nothing else is done with
 * them. showNotification sits in the companion so it needs only a Context. It registers the
 * channel before building the notification because the builder names that channel's id.
 */
package com.norvabex.nativediagnostic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norvabex.nativediagnostic.Main.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM Token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if the message contains a notification payload
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body

        // The title and body were read before this check. When the payload exists but a field in
        // it is null, the fallback text is shown instead.
        if (remoteMessage.notification != null) {
            // Pass the title and body to showNotification
            showNotification(this, title ?: "New Notification", body ?: "You've got a new message!")
            Log.d(TAG, "Notification Message Body: ${remoteMessage.notification?.body}")
        }

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Data Payload: ${remoteMessage.data}")
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
        private const val CHANNEL_ID = "diagnostics_app"
        private const val CHANNEL_NAME = "DHC_APP_NOTIFICATIONS"
        private const val NOTIFICATION_ID = 1

        fun showNotification(context: Context, title: String, message: String) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)

            // Create an explicit intent to open MainActivity
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK allows the activity to start from this non-activity context, and
                // CLEAR_TASK clears the existing task so MainActivity opens as a fresh root.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification. FLAG_IMMUTABLE stops other apps from changing the intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_oru_foreground)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Because the id is the fixed 1, each new notification replaces the one still shown
            // instead of stacking under it.
            notificationManager.notify(NOTIFICATION_ID, builder.build())
        }
    }

    }
