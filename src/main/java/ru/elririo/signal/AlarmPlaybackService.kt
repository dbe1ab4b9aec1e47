/*
 * Plays one alarm sound per start command as a foreground service, with optional vibration, and
 * stops itself when that sound ends or fails. onStartCommand filters the action, goes foreground
 * and clears any sound left from an earlier command. It then hands off to handlePlayback, which
 * picks the raw resource and looping from the action and shared preferences, then starts vibration
 * and calls playResource. The player and vibrator fields are shared state, and every way out
 * (completion, error, stop action or destroy) goes through stopPlayback and stopVibration so
 * neither outlives the service.
 */
package ru.elririo.signal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

class AlarmPlaybackService : Service() {
    /**
     * Current player, set only by playResource and cleared to null by stopPlayback; null while
     * nothing is playing.
     */
    private var player: MediaPlayer? = null
    /**
     * Obtained in startVibration and kept so stopVibration can cancel a running waveform; stays
     * null when vibration is turned off in preferences.
     */
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A stop request tears down sound, vibration and the foreground notification without going
        // foreground first.
        if (action == ACTION_STOP) {
            stopPlayback()
            stopVibration()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Any other action, including that of a null intent, ends this start without calling
        // startForeground.
        if (action !in setOf(
                ACTION_ALERT,
                ACTION_CLEAR,
                ACTION_ATTENTION,
                ACTION_TEST
            )
        ) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Channels must exist before the notification is posted, and startForeground runs before
        // the sound check so that a start made with startForegroundService is always answered.
        NotificationHelper.createChannels(this)
        startForeground(
            4102,
            NotificationHelper.buildServiceNotification(this)
        )

        // A new command replaces whatever sound and vibration are still running from an earlier
        // one.
        stopPlayback()
        stopVibration()
        handlePlayback(action ?: ACTION_ALERT, startId)
        return START_NOT_STICKY
    }

    private fun handlePlayback(action: String, startId: Int) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val soundEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        // With sound off the service finishes at once, so there is no vibration either, even when
        // vibration is enabled.
        if (!soundEnabled) {
            finishService(startId)
            return
        }

        val resId: Int
        val repeat: Boolean
        // ACTION_TEST, ACTION_ALERT and any other value play the siren, looped when the repeat
        // preference is on (default true); clear and attention play once.
        when (action) {
            ACTION_CLEAR -> {
                resId = R.raw.otboy
                repeat = false
            }
            ACTION_ATTENTION -> {
                resId = R.raw.vnimanie
                repeat = false
            }
            ACTION_TEST -> {
                resId = R.raw.siren
                repeat = prefs.getBoolean(KEY_REPEAT, true)
            }
            else -> {
                resId = R.raw.siren
                repeat = prefs.getBoolean(KEY_REPEAT, true)
            }
        }

        // The clear sound plays without vibration.
        if (action != ACTION_CLEAR) {
            startVibration(repeat)
        }

        // Stored as a percentage; the default 85 becomes 0.85 in playResource.
        val volume = prefs.getInt(KEY_VOLUME, 85)
        playResource(resId, repeat, volume, startId)
    }

    /**
     * Builds a MediaPlayer with alarm usage and prepares it asynchronously, and playback begins in
     * the prepared callback. success is set only after prepareAsync returns, so an exception
     * anywhere in setup ends the service through finishService. The listeners capture startId and
     * pass it to finishService.
     */
    private fun playResource(resId: Int, repeat: Boolean, percent: Int, startId: Int) {
        var success = false
        try {
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // android.resource URI that addresses the raw resource by its id inside this package.
            val uri = Uri.parse("android.resource://$packageName/$resId")
            mediaPlayer.setDataSource(this, uri)
            // While looping, MediaPlayer does not report completion, so a repeated siren runs
            // until a stop action, an error or destroy.
            mediaPlayer.isLooping = repeat
            // Example: 85 gives 0.85; 150 is clamped to 100 and gives 1.0; -5 gives 0.
            val volume = (percent.coerceIn(0, 100) / 100f).coerceIn(0f, 1f)
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.setOnPreparedListener { mp ->
                mp.start()
            }
            mediaPlayer.setOnCompletionListener {
                stopVibration()
                finishService(startId)
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // after it.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Ошибка MediaPlayer: what=$what extra=$extra")
                stopVibration()
                finishService(startId)
                true
            }
            mediaPlayer.prepareAsync()
            success = true
        } catch (error: Exception) {
            Log.e(TAG, "Не удалось запустить звук", error)
        }
        if (!success) {
            stopVibration()
            finishService(startId)
        }
    }

    /**
     * Runs only when the vibration preference is on (default true); from API 31 the default
     * vibrator of VibratorManager is used, before that the deprecated VIBRATOR_SERVICE.
     */
    private fun startVibration(repeat: Boolean) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_VIBRATION_ENABLED, true)
        if (!enabled) return
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            val currentVibrator = vibrator ?: return
            if (!currentVibrator.hasVibrator()) return
            // Millisecond timings alternating off and on, starting with 0 ms off; repeat index 0
            // loops the whole pattern and -1 plays it once. Example: the repeating pattern pulses
            // 700 ms on, 350 ms off.
            val timings = if (repeat) longArrayOf(0, 700, 350, 700, 350) else longArrayOf(0, 450, 250, 450)
            currentVibrator.vibrate(VibrationEffect.createWaveform(timings, if (repeat) 0 else -1))
        } catch (error: Exception) {
            Log.w(TAG, "Вибрация недоступна", error)
        }
    }

    private fun stopVibration() {
        try { vibrator?.cancel() } catch (_: Exception) {}
    }

    private fun stopPlayback() {
        try {
            // stop is called only while playing; reset then release frees the player, and any
            // exception is swallowed so the field is always set to null.
            player?.apply {
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (_: Exception) {}
        player = null
    }

    /**
     * stopSelf with startId leaves the service running if a newer start command has arrived since.
     */
    private fun finishService(startId: Int) {
        stopPlayback()
        stopVibration()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    /**
     * Also covers stopService from AlertMessagingService, which destroys the service without a
     * stop action.
     */
    override fun onDestroy() {
        stopPlayback()
        stopVibration()
        super.onDestroy()
    }

    /**
     * The actions are the commands AlertMessagingService sends; PREFS names the same preferences
     * file it writes.
     */
    companion object {
        private const val TAG = "AlarmPlaybackService"
        const val ACTION_ALERT = "ru.elririo.signal.action.ALERT"
        const val ACTION_ATTENTION = "ru.elririo.signal.action.ATTENTION"
        const val ACTION_CLEAR = "ru.elririo.signal.action.CLEAR"
        const val ACTION_TEST = "ru.elririo.signal.action.TEST"
        const val ACTION_STOP = "ru.elririo.signal.action.STOP"
        const val PREFS = "signal_preferences"
        const val KEY_SOUND_ENABLED = "sound_enabled"
        const val KEY_VIBRATION_ENABLED = "vibration_enabled"
        const val KEY_REPEAT = "repeat_siren"
        const val KEY_VOLUME = "alarm_volume"
    }
}
