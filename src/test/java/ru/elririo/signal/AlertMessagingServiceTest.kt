/*
 * Feeds AlertMessagingService RemoteMessages built from a Bundle of data keys. It checks what each
 * push leaves behind: flags and history in signal_preferences, the EVENT_UPDATED broadcast limited
 * to the app's package, the event notification, and which AlarmPlaybackService action, if any, is
 * started or stopped. Each push carries an event_time; a time older than the last processed one is
 * dropped, while an equal one is handled. The delivered priority decides whether sound may start,
 * and the sound preference can suppress it.
 */
package ru.elririo.signal

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlertMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("signal_preferences", Context.MODE_PRIVATE)
    /**
     * One service instance receives every push in a test, and the tests read the resulting state
     * back from preferences.
     */
    private val service = Robolectric.setupService(AlertMessagingService::class.java)

    private fun push(type: String, time: Long, priority: String = "high") = service.onMessageReceived(
        RemoteMessage(Bundle().apply {
            putString("event_type", type)
            putString("title", "Заголовок $type")
            putString("body", "Текст $type")
            putString("event_time", time.toString())
            // The delivered-priority key that RemoteMessage reads; tests pass normal to model a
            // non-high delivery.
            putString("google.delivered_priority", priority)
        })
    )

    /**
     * Pops one started-service intent from the shadow queue, so each call consumes one start and
     * returns null when none is left.
     */
    private fun startedAction() = shadowOf(app).nextStartedService?.action

    private fun warnings() = ShadowLog.getLogsForTag("AlertMessagingService").map { it.msg }

    @Test
    fun alarmPushSavesStateBroadcastsNotifiesAndStartsSiren() {
        // The raw type has spaces and capitals, yet history records it as alert, while the title
        // keeps the raw text as built above.
        push(" Alert ", 100)

        // An alert sets both active_bpla_alarm and the overall active_alarm.
        assertTrue(prefs.getBoolean("active_bpla_alarm", false))
        assertTrue(prefs.getBoolean("active_alarm", false))
        assertEquals(100L, prefs.getLong("last_event_time", 0))
        assertEquals("Заголовок  Alert ", prefs.getString("last_title", null))
        assertEquals("alert", JSONArray(prefs.getString("event_history", "[]")).getJSONObject(0).getString("type"))
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals("ru.elririo.signal.EVENT_UPDATED", broadcast.action)
        assertEquals(app.packageName, broadcast.`package`)
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("Заголовок  Alert ", notification.extras.getString("android.title"))
        // The event notification stays ongoing because an alarm is now active.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(AlarmPlaybackService.ACTION_ALERT, startedAction())
    }

    @Test
    fun olderEventIsDroppedAndSameTimeIsProcessed() {
        push("alert", 100)
        // Consumes the alert's start, so the next check sees only what the later clear caused.
        startedAction()
        // Time 99 is older than the processed 100, so this clear is logged as stale and ignored,
        // and the alarm stays active.
        push("clear", 99)
        assertTrue(prefs.getBoolean("active_alarm", false))
        assertNull(startedAction())
        assertTrue(warnings().any { it.startsWith("Пропущено устаревшее событие clear") })

        // Time 100 equals the last time and is not older, so this clear is processed.
        push("clear", 100)
        assertFalse(prefs.getBoolean("active_alarm", false))
        assertEquals(AlarmPlaybackService.ACTION_CLEAR, startedAction())
    }

    @Test
    fun partialClearKeepsOtherHazardAndReplaysSiren() {
        push("rocket_alert", 1)
        push("alert", 2)
        // A plain clear drops only active_bpla_alarm; the rocket alarm keeps active_alarm set, and
        // the siren is started again, so three pushes give three ALERT starts.
        push("clear", 3)
        assertFalse(prefs.getBoolean("active_bpla_alarm", true))
        assertTrue(prefs.getBoolean("active_rocket_alarm", false))
        assertTrue(prefs.getBoolean("active_alarm", false))
        assertEquals(
            listOf(AlarmPlaybackService.ACTION_ALERT, AlarmPlaybackService.ACTION_ALERT, AlarmPlaybackService.ACTION_ALERT),
            listOf(startedAction(), startedAction(), startedAction())
        )

        push("attention", 4)
        // Attention during an active alarm starts no sound.
        assertNull(startedAction())
        // Clearing the last hazard at normal priority stops the sound service; once no alarm is
        // active, attention at time 6 starts its own sound.
        push("rocket_clear", 5, priority = "normal")
        assertFalse(prefs.getBoolean("active_alarm", true))
        assertEquals(AlarmPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        push("attention", 6)
        assertEquals(AlarmPlaybackService.ACTION_ATTENTION, startedAction())
    }

    @Test
    fun historyKeepsTwentyNewestAndInfoPlaysNothing() {
        // Twenty-five pushes with an empty type leave twenty entries, each recorded as info, and
        // start no sound.
        for (time in 1L..25L) push("", time)
        val history = JSONArray(prefs.getString("event_history", null))
        assertEquals(20, history.length())
        assertEquals("info", history.getJSONObject(0).getString("type"))
        assertEquals("Заголовок ", history.getJSONObject(0).getString("title"))
        assertNull(startedAction())
    }

    @Test
    fun normalPriorityOrSoundOffStartsNoSound() {
        push("attention", 1, priority = "normal")
        push("alert", 2, priority = "normal")
        assertNull(startedAction())
        assertTrue(warnings().contains("Пуш доставлен без высокого приоритета: сирена не запущена"))
        assertTrue(warnings().contains("Пуш доставлен без высокого приоритета: короткий сигнал не запущен"))

        // With sound disabled, even high-priority alert and clear start nothing, and the sound
        // service is asked to stop instead.
        prefs.edit().putBoolean(AlarmPlaybackService.KEY_SOUND_ENABLED, false).commit()
        push("alert", 3)
        push("clear", 4)
        assertNull(startedAction())
        assertEquals(AlarmPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun newTokenIsLoggedWithoutTheToken() {
        // Only the notice of the change may reach the log, never the token itself.
        service.onNewToken("secret-token-123")
        val logs = warnings()
        assertTrue(logs.contains("FCM token обновлён"))
        assertFalse(logs.any { it.contains("secret-token-123") })
    }
}
