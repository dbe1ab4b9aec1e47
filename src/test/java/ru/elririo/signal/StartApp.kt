/*
 * The README's start command, not part of the plain test run: Robolectric creates the app from the
 * manifest, and this class plays the host's part. It hands each push of the file named by -Dpushes
 * to FirebaseInstanceIdReceiver as Play services do, runs the services the app asks Android for,
 * and prints what the app logs, posts and plays. The app's own code decides everything.
 */
package ru.elririo.signal

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import com.google.firebase.iid.FirebaseInstanceIdReceiver
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.ServiceStarter
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val sounds = mapOf(R.raw.siren to "siren", R.raw.otboy to "otboy", R.raw.vnimanie to "vnimanie")
    private var logged = 0
    private var playback: AlarmPlaybackService? = null
    private var player: MediaPlayer? = null
    private var startId = 0
    private val playbackStarts = mutableListOf<Intent>()

    @Test
    fun run() {
        for ((resId, name) in sounds) {
            val format = AudioSystem.getAudioFileFormat(File("src/main/res/raw/$name.wav"))
            val millis = (format.frameLength * 1000L / format.format.frameRate).toInt()
            ShadowMediaPlayer.addMediaInfo(source(resId), ShadowMediaPlayer.MediaInfo(millis, 0))
        }
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = println("   Рассылка: ${intent.action}")
        }, IntentFilter("ru.elririo.signal.EVENT_UPDATED"), Context.RECEIVER_NOT_EXPORTED)

        // Play services hold the permission that the receiver asks of its sender; here it is one process.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        println("== Приложение запущено: firebaseReady=${AlertApplication.firebaseReady}")
        printLogs()
        val pushes = File(System.getProperty("pushes")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        pushes.forEachIndexed { index, line ->
            println("== Пуш ${index + 1}: $line")
            deliver(JSONObject(line))
            printLogs()
            startPlayback()
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("   Уведомление [${it.channelId}] ${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}")
            }
            printSound()
            endSound()
        }
    }

    private fun source(resId: Int) = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$resId"))

    /** Play services' part: the RECEIVE broadcast, then the start or binding of the messaging service it asks for. */
    private fun deliver(push: JSONObject) {
        val messaging = Robolectric.buildService(AlertMessagingService::class.java).create().get()
        val messagingEvent = Intent("com.google.firebase.MESSAGING_EVENT")
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AlertMessagingService::class.java),
            messaging.onBind(messagingEvent)
        )
        val priority = push.optString("priority", "high")
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("google.message_id", "0:${System.nanoTime()}")
            .putExtra("google.delivered_priority", priority)
        // Play services mark high-priority deliveries as foreground broadcasts; others are bound.
        if (priority == "high") intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        for (key in push.keys()) if (key != "priority") intent.putExtra(key, push.getString(key))
        app.sendBroadcast(intent)
        looper.idle()
        val receiver = shadowOf(app).registeredReceivers.first { it.broadcastReceiver is FirebaseInstanceIdReceiver }
        val pending = shadowOf(receiver.broadcastReceiver).originalPendingResult
        waitFor { shadowOf(pending).future.isDone }
        // Besides the service start, the receiver sends Play services an acknowledgement, which is theirs.
        val starts = startedServices()
        starts.firstOrNull { it.action == messagingEvent.action }?.let {
            messaging.onStartCommand(it, 0, 1)
            waitFor { shadowOf(messaging).isStoppedBySelf }
        }
        playbackStarts += starts
        ServiceStarter.setForTesting(null)
        FcmBroadcastProcessor.reset()
    }

    /** Android's part for the sound service: its starts and stops, and the end of a sound. */
    private fun startPlayback() {
        if (shadowOf(app).nextStoppedService != null) destroyPlayback()
        playbackStarts += startedServices()
        val started = playbackStarts.lastOrNull { it.component?.className == AlarmPlaybackService::class.java.name }
        playbackStarts.clear()
        started ?: return
        val service = playback ?: Robolectric.buildService(AlarmPlaybackService::class.java, started).create().get()
        playback = service
        player = null
        service.onStartCommand(started, 0, ++startId)
        looper.idle()
        printLogs()
    }

    /** A sound played once ends after its length; a looping one plays on until the app stops it. */
    private fun endSound() {
        if (playback == null) return
        val playing = player ?: return destroyPlayback()
        if (playing.isLooping) return
        looper.idleFor(Duration.ofMillis(shadowOf(playing).mediaInfo.duration + 100L))
        printLogs()
        destroyPlayback()
    }

    private fun destroyPlayback() {
        playback?.onDestroy() ?: return
        playback = null
        println("   Звук: сервис остановлен")
    }

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun printSound() {
        val service = playback ?: return
        val shadowPlayer = player?.let { shadowOf(it) } ?: return
        val name = sounds.entries.first { source(it.key) == shadowPlayer.dataSource }.value
        val vibrating = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating
        val foreground = shadowOf(service).lastForegroundNotificationId != 0 && !shadowOf(service).isForegroundStopped
        println("   Звук: $name, ${if (player!!.isLooping) "по кругу" else "один раз"}, " +
            "вибрация ${if (vibrating) "есть" else "нет"}, ${if (foreground) "на переднем плане" else "в фоне"}")
    }

    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logged).filter { it.tag in setOf("SignalApp", "AlertMessagingService", "AlarmPlaybackService") }
            .forEach { println("   Лог ${it.tag}: ${it.msg}" + (it.throwable?.let { error -> " ($error)" } ?: "")) }
        logged = logs.size
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(10)
        }
        looper.idle()
    }
}
