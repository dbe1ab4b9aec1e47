/*
 * The app's notification channels and notifications: one channel for alarm events and one for the
 * ongoing notification of the sound service, which carries the action that silences the sound.
 */
package ru.elririo.signal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    private const val CHANNEL_EVENTS = "signal_events"
    private const val CHANNEL_PLAYBACK = "signal_playback"
    private const val EVENT_NOTIFICATION_ID = 4101

    /** Creating an existing channel again changes nothing, so this is safe to call on every start. */
    fun createChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_EVENTS, "Тревоги и события", NotificationManager.IMPORTANCE_HIGH)
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_PLAYBACK, "Звук тревоги", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun buildServiceNotification(context: Context): Notification {
        val stopIntent = PendingIntent.getService(
            context,
            0,
            Intent(context, AlarmPlaybackService::class.java).setAction(AlarmPlaybackService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, CHANNEL_PLAYBACK)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Звуковой сигнал")
            .setContentText("Воспроизводится сигнал оповещения")
            .setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "Остановить", stopIntent)
            .build()
    }

    /**
     * Every event replaces the previous one under one id. Opening and attention events are posted
     * at high priority, others at default; the notification stays ongoing while an alarm is active.
     */
    fun showEvent(context: Context, type: String, title: String, body: String, alarmActive: Boolean) {
        val loud = type == "alert" || type == "rocket_alert" || type == "attention"
        val notification = NotificationCompat.Builder(context, CHANNEL_EVENTS)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(if (loud) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(alarmActive)
            .build()
        NotificationManagerCompat.from(context).notify(EVENT_NOTIFICATION_ID, notification)
    }
}
