/*
 * Feeds a Firebase message that carries a notification payload to MyFirebaseMessagingService and
 * checks what the app posts. It expects exactly one notification, with its title and text taken
 * from the payload. The notification must use the diagnostics_app channel and have a content
 * intent that opens MainActivity.
 */
package com.norvabex.nativediagnostic

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.norvabex.nativediagnostic.Main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @Test
    fun aPushMessageShowsItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // RemoteMessage reads a notification's title and body from the gcm.n. keys of its bundle.
        val payload = Bundle().apply {
            putString("from", "309000000309")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New checks available")
            putString("gcm.n.body", "Run a quick check on your phone")
        }
        // create() runs the service's onCreate first, so onMessageReceived is then called directly
        // on a set-up service.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(payload))

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager).allNotifications
        assertEquals(1, notifications.size)
        val notification = notifications[0]
        assertEquals("New checks available", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Run a quick check on your phone", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("diagnostics_app", notification.channelId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
