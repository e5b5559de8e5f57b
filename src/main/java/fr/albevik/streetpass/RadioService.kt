/*
 * Foreground service that hosts BLE detection: each start command posts an ongoing notification,
 * then either stops itself when detection or the foreground option is off, or flags Radio as
 * foregrounded and starts it. START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package fr.albevik.streetpass

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

class RadioService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("ble", "Détection BLE", NotificationManager.IMPORTANCE_LOW),
        )
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, "ble")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("StreetPass · Détection active")
            .setContentIntent(launch)
            .setOngoing(true)
            .build()
        // Called before the preference check, because a service launched with
        // startForegroundService must promptly call startForeground even if it stops right away.
        startForeground(1, notification)
        if (!prefs(this).getBoolean("running", false) || !prefs(this).getBoolean("fgs", false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        Radio.foreground = true
        // A repeated start command only refreshes the scan, because Radio.start returns early
        // while an advertising session exists.
        Radio.start(this)
        return START_STICKY
    }

    override fun onDestroy() {
        Radio.foreground = false
        super.onDestroy()
    }
}
