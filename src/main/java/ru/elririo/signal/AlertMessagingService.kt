/*
 * Handles incoming push data messages that announce alarm events. It parses type, title, body and
 * event time, drops events older than the last one accepted, and updates the per-hazard alarm
 * flags, last-event fields and a capped history in shared preferences. It then broadcasts an
 * in-app update and shows a notification. Finally it decides from event type, alarm state, the
 * sound preference and message priority whether to start AlarmPlaybackService with an action or to
 * stop it. The state is saved before any sound starts, so it already reflects this event.
 */
package ru.elririo.signal

import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONArray
import org.json.JSONObject

class AlertMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Trimmed and lowercased; a missing or blank value becomes "info", which matches no known
        // type and is handled as informational. Example: " Rocket_Alert " becomes "rocket_alert".
        val type = data["event_type"]
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: "info"
        val title = data["title"]?.takeIf { it.isNotBlank() }
            ?: "Информационное сообщение"
        val body = data["body"]?.takeIf { it.isNotBlank() }
            ?: "Получено новое сообщение"
        // A missing or non-numeric time falls back to the current time in seconds.
        val eventTime = data["event_time"]?.toLongOrNull()
            ?: (System.currentTimeMillis() / 1000L)

        val preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val lastEventTime = preferences.getLong(KEY_LAST_EVENT_TIME, 0L)
        // Only strictly older events are dropped; an event with the same time as the last one is
        // processed again.
        if (eventTime < lastEventTime) {
            Log.w(TAG, "Пропущено устаревшее событие $type ($eventTime < $lastEventTime)")
            return
        }

        // Drone and rocket alarms are tracked separately: "alert" and "clear" act on the drone
        // flag, the rocket_ types on the rocket flag.
        val opensAnyAlarm = type == "alert" || type == "rocket_alert"
        val opensDrone = type == "alert"
        val opensRocket = type == "rocket_alert"
        val closesAnyAlarm = type == "clear" || type == "rocket_clear"
        val closesDrone = type == "clear"
        val closesRocket = type == "rocket_clear"
        val attention = type == "attention"
        val fixation = type == "fixation"
        val informational = !opensAnyAlarm && !closesAnyAlarm && !attention && !fixation

        var droneAlarmActive = preferences.getBoolean(KEY_BPLA_ALARM_ACTIVE, false)
        var rocketAlarmActive = preferences.getBoolean(KEY_ROCKET_ALARM_ACTIVE, false)

        if (opensDrone) droneAlarmActive = true
        if (opensRocket) rocketAlarmActive = true
        if (closesDrone) droneAlarmActive = false
        if (closesRocket) rocketAlarmActive = false

        // True while either hazard is open. Example: with a rocket alarm open, "clear" sets the
        // drone flag false but this stays true.
        val alarmActive = droneAlarmActive || rocketAlarmActive
        val receivedAt = System.currentTimeMillis()

        // All state for this event is saved in one edit before the broadcast, notification and
        // sound below.
        preferences.edit()
            .putLong(KEY_LAST_EVENT_TIME, eventTime)
            .putBoolean(KEY_BPLA_ALARM_ACTIVE, droneAlarmActive)
            .putBoolean(KEY_ROCKET_ALARM_ACTIVE, rocketAlarmActive)
            .putBoolean(KEY_ACTIVE_ALARM, alarmActive)
            .putString(KEY_LAST_TITLE, title)
            .putString(KEY_LAST_BODY, body)
            .putLong(KEY_LAST_RECEIVED_AT, receivedAt)
            .apply()
        // The stored history is read here and rewritten by appendHistory with the new entry in
        // front.
        appendHistory(
            preferences.getString(KEY_EVENT_HISTORY, "[]"),
            type,
            title,
            body,
            receivedAt,
            preferences
        )

        // Сообщает компонентам приложения о новом событии.
        sendBroadcast(Intent(ACTION_EVENT_UPDATED).setPackage(packageName))

        // A missing notification permission only skips the notification; the sound handling below
        // still runs.
        try {
            NotificationHelper.showEvent(this, type, title, body, alarmActive)
        } catch (error: SecurityException) {
            Log.w(TAG, "Нет разрешения показывать уведомления", error)
        }

        val soundEnabled = preferences.getBoolean(
            AlarmPlaybackService.KEY_SOUND_ENABLED,
            true
        )
        // Sound for opening, clearing and attention events starts only for high-priority messages.
        val highPriority = message.priority == RemoteMessage.PRIORITY_HIGH

        // fixation matches no branch, so it is stored and notified but plays nothing.
        when {
            informational ->
                // Информационные события не приводят к включению сирены независимо от
                // наличия или отсутствия активной тревоги.
                Log.i(TAG, "Информационное сообщение получено без звукового сигнала")

            opensAnyAlarm -> {
                // With sound off nothing is logged; with sound on but normal priority only a
                // warning is logged, and a siren already playing is left as it is.
                if (!soundEnabled || !highPriority) {
                    if (soundEnabled) {
                        Log.w(
                            TAG,
                            "Пуш доставлен без высокого приоритета: сирена не запущена"
                        )
                    }
                } else {
                    startAlarmService(AlarmPlaybackService.ACTION_ALERT)
                }
            }

            closesAnyAlarm -> {
                when {
                    // A partial clear while the other hazard is still open replays the alert siren
                    // when sound and priority allow, otherwise only a warning is logged. Example:
                    // rocket alarm open and "clear" arrives, so the drone flag goes false,
                    // alarmActive stays true and ACTION_ALERT is sent.
                    alarmActive && soundEnabled && highPriority -> {
                        startAlarmService(AlarmPlaybackService.ACTION_ALERT)
                    }
                    alarmActive -> {
                        Log.w(
                            TAG,
                            "Частичный отбой получен; другой тип опасности ещё активен"
                        )
                    }
                    // A full clear without sound or high priority stops any running siren
                    // outright; with both, the clear sound replaces it through ACTION_CLEAR.
                    !soundEnabled || !highPriority -> {
                        stopAlarmService()
                    }
                    else -> {
                        startAlarmService(AlarmPlaybackService.ACTION_CLEAR)
                    }
                }
            }

            attention -> {
                when {
                    alarmActive -> {
                        // Предупреждение не прерывает уже включённую сирену.
                    }
                    !soundEnabled || !highPriority -> {
                        if (soundEnabled) {
                            Log.w(
                                TAG,
                                "Пуш доставлен без высокого приоритета: короткий сигнал не запущен"
                            )
                        }
                    }
                    else -> {
                        startAlarmService(AlarmPlaybackService.ACTION_ATTENTION)
                    }
                }
            }
        }

        Log.i(TAG, "Событие обработано: $type, priority=${message.priority}")
    }

    /**
     * Rebuilds the array with the new event first followed by at most 19 earlier entries, so at
     * most 20 are kept, newest first. Null or unparsable stored JSON starts from an empty list,
     * and entries that are not JSON objects are dropped.
     */
    private fun appendHistory(
        existingJson: String?,
        type: String,
        title: String,
        body: String,
        receivedAt: Long,
        preferences: SharedPreferences
    ) {
        val history = try {
            JSONArray(existingJson ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        val updated = JSONArray()
        updated.put(
            JSONObject()
                .put("type", type)
                .put("title", title)
                .put("body", body)
                .put("received_at", receivedAt)
        )
        // Example: with 25 stored entries, indices 0 to 18 are copied and 19 to 24 are discarded.
        for (index in 0 until minOf(history.length(), 19)) {
            history.optJSONObject(index)?.let(updated::put)
        }
        preferences.edit().putString(KEY_EVENT_HISTORY, updated.toString()).apply()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Полный FCM-токен не пишем в logcat.
        Log.i(TAG, "FCM token обновлён")
    }

    /**
     * AlarmPlaybackService calls startForeground for every action sent from here; if Android
     * refuses the background start, the exception is logged and the event still counts as handled.
     */
    private fun startAlarmService(action: String) {
        val intent = Intent(this, AlarmPlaybackService::class.java).setAction(action)
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (error: Exception) {
            Log.e(TAG, "Android запретил запуск фоновой сирены", error)
        }
    }

    /**
     * stopService destroys the service directly, and its onDestroy releases the player and
     * vibrator.
     */
    private fun stopAlarmService() {
        try {
            stopService(Intent(this, AlarmPlaybackService::class.java))
        } catch (error: Exception) {
            Log.w(TAG, "Не удалось остановить сервис сирены", error)
        }
    }

    /**
     * PREFS_NAME equals AlarmPlaybackService.PREFS, so the sound preference read in
     * onMessageReceived comes from the same file the playback service reads.
     */
    companion object {
        private const val TAG = "AlertMessagingService"
        private const val PREFS_NAME = "signal_preferences"
        private const val KEY_LAST_EVENT_TIME = "last_event_time"
        private const val KEY_BPLA_ALARM_ACTIVE = "active_bpla_alarm"
        private const val KEY_ROCKET_ALARM_ACTIVE = "active_rocket_alarm"
        private const val KEY_ACTIVE_ALARM = "active_alarm"
        private const val KEY_LAST_TITLE = "last_title"
        private const val KEY_LAST_BODY = "last_body"
        private const val KEY_LAST_RECEIVED_AT = "last_received_at"
        private const val KEY_EVENT_HISTORY = "event_history"
        private const val ACTION_EVENT_UPDATED = "ru.elririo.signal.EVENT_UPDATED"
    }
}
