/*
 * Runs as a foreground service so a voice call keeps its microphone while the app is in the
 * background. onCreate posts an ongoing low-importance notification whose End call button sends a
 * "stop" intent back to the service. onStartCommand handles that intent by closing the room held
 * in the shared activeRoom field and stopping itself.
 */
package com.weldelio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Voice calls", NotificationManager.IMPORTANCE_LOW))
        // The action string must match the "stop" check in onStartCommand, or the button will do
        // nothing.
        val stop = PendingIntent.getService(this, 0, Intent(this, CallService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        startForeground(7421, Notification.Builder(this, CHANNEL)
            .setContentTitle("Voice call active")
            .setContentText("Microphone in use")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "End call", stop).build())
            .build())
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {
            activeRoom?.close()
            stopSelf()
        }
        // START_NOT_STICKY keeps the system from restarting the service after it kills the
        // process.
        return START_NOT_STICKY
    }
    companion object {
        private const val CHANNEL = "owned_rtc_calls"
        /**
         * Volatile, so a room set on one thread is seen when the stop intent is handled on the
         * main thread.
         */
        @Volatile
        internal var activeRoom: Room? = null
    }
}
