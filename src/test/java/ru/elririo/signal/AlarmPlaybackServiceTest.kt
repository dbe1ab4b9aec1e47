/*
 * Drives AlarmPlaybackService under Robolectric and checks what follows each start. It calls
 * onStartCommand with one action, then inspects the foreground notification, the raw sound the
 * shadow MediaPlayer was given, looping, volume and the shadow Vibrator. Before each test, the
 * three raw sounds are registered as one-second media so the shadow player can prepare them, and a
 * create listener records every new player. Settings are written through the service's own key
 * constants before a start. The main looper is idled after every start so posted work runs before
 * assertions.
 */
package ru.elririo.signal

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(AlarmPlaybackService.PREFS, Context.MODE_PRIVATE)
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Last MediaPlayer created, set by the create listener; it stays null when the service never
     * creates one, which the sound-off and unknown-action tests rely on.
     */
    private var player: MediaPlayer? = null

    /**
     * Builds a DataSource from the android.resource URI, so registered media info and the
     * data-source assertions compare equal to what the player was given.
     */
    private fun source(resId: Int) = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$resId"))

    @Before
    fun knowSounds() {
        for (resId in listOf(R.raw.siren, R.raw.otboy, R.raw.vnimanie)) {
            // Duration 1000 ms with no preparation delay; the clear test later idles two seconds,
            // past this length, to reach the end of the sound.
            ShadowMediaPlayer.addMediaInfo(source(resId), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    /**
     * Passing an existing service models a second start with a new startId on the same instance;
     * otherwise a fresh service is built and created with the intent.
     */
    private fun start(action: String, service: AlarmPlaybackService? = null, startId: Int = 1): AlarmPlaybackService {
        val intent = Intent(app, AlarmPlaybackService::class.java).setAction(action)
        val started = service ?: Robolectric.buildService(AlarmPlaybackService::class.java, intent).create().get()
        started.onStartCommand(intent, 0, startId)
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    @Test
    fun alertGoesForegroundAndLoopsSirenWithVibration() {
        // A stored volume of 40 is expected to reach the player as 40 / 100 = 0.4, as the
        // assertion below checks.
        prefs.edit().putInt(AlarmPlaybackService.KEY_VOLUME, 40).commit()
        val service = start(AlarmPlaybackService.ACTION_ALERT)

        assertEquals(4102, shadowOf(service).lastForegroundNotificationId)
        val shadowPlayer = shadowOf(player)
        assertEquals(source(R.raw.siren), shadowPlayer.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.state)
        assertTrue(player!!.isLooping)
        assertEquals(0.4f, shadowPlayer.leftVolume, 0.001f)
        assertTrue(vibrator.isVibrating)
        // Repeat index 0 loops the vibration pattern from its start; the attention test expects
        // -1, which plays it once.
        assertEquals(0, vibrator.repeat)
    }

    @Test
    fun clearPlaysOnceWithoutVibrationAndStopsWhenSoundEnds() {
        val service = start(AlarmPlaybackService.ACTION_CLEAR)
        assertEquals(source(R.raw.otboy), shadowOf(player).dataSource)
        assertFalse(player!!.isLooping)
        assertFalse(vibrator.isVibrating)

        // Two seconds passes the registered one-second length, so completion fires and the service
        // both stops itself and leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun attentionAndTestPlayTheirSoundsByPreference() {
        val service = start(AlarmPlaybackService.ACTION_ATTENTION)
        val attentionPlayer = player
        assertEquals(source(R.raw.vnimanie), shadowOf(player).dataSource)
        assertFalse(player!!.isLooping)
        assertEquals(-1, vibrator.repeat)

        // With repeat and vibration off, the test start must play the siren once and without
        // vibration, and the earlier attention player must be in END once it is replaced.
        prefs.edit().putBoolean(AlarmPlaybackService.KEY_REPEAT, false)
            .putBoolean(AlarmPlaybackService.KEY_VIBRATION_ENABLED, false).commit()
        start(AlarmPlaybackService.ACTION_TEST, service, startId = 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(attentionPlayer).state)
        assertEquals(source(R.raw.siren), shadowOf(player).dataSource)
        assertFalse(player!!.isLooping)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun failingSoundStopsVibrationAndService() {
        // Makes setting the siren as data source throw, so the start fails at the sound and must
        // clean up vibration and the service.
        ShadowMediaPlayer.addException(source(R.raw.siren), java.io.IOException("повреждён"))
        val service = start(AlarmPlaybackService.ACTION_ALERT)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun soundOffOnlyAnswersTheForegroundStart() {
        prefs.edit().putBoolean(AlarmPlaybackService.KEY_SOUND_ENABLED, false).commit()
        val service = start(AlarmPlaybackService.ACTION_ALERT)
        // With sound off, the service still posts its foreground notification before stopping
        // itself, but never creates a player.
        assertEquals(4102, shadowOf(service).lastForegroundNotificationId)
        assertNull(player)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopFromTheNotificationSilencesTheSiren() {
        val service = start(AlarmPlaybackService.ACTION_ALERT)
        // The foreground notification carries exactly one action; its PendingIntent must hold
        // ACTION_STOP, which is then fed back as a second start on the same service.
        val stopAction = shadowOf(service).lastForegroundNotification.actions.single()
        val stopIntent = shadowOf(stopAction.actionIntent).savedIntent
        assertEquals(AlarmPlaybackService.ACTION_STOP, stopIntent.action)

        start(stopIntent.action!!, service, startId = 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(vibrator.isVibrating)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unknownActionEndsWithoutForeground() {
        val service = start("ru.elririo.signal.action.UNKNOWN")
        // Id 0 means startForeground was never called for this start.
        assertEquals(0, shadowOf(service).lastForegroundNotificationId)
        assertNull(player)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
