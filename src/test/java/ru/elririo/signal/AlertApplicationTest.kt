/*
 * Checks AlertApplication startup under Robolectric. Without Firebase configuration, it must still
 * create both notification channels, leave firebaseReady false and log an error under SignalApp.
 * With a FirebaseApp initialized first, a second onCreate sets the flag and logs the project id.
 */
package ru.elririo.signal

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlertApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as AlertApplication

    /**
     * Clears FirebaseApp instances so the one initialized in the second test does not carry into
     * later tests.
     */
    @After
    fun resetFirebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun startWithoutFirebaseConfigCreatesChannelsAndLogsError() {
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
        assertEquals(listOf("signal_events", "signal_playback"), channels.map { it.id }.sorted())
        assertFalse(AlertApplication.firebaseReady)
        assertTrue(ShadowLog.getLogsForTag("SignalApp").any { it.msg.startsWith("Firebase не инициализирован") })
    }

    @Test
    fun startWithFirebaseConfigLogsProjectId() {
        FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("signal-demo").build()
        )
        // Robolectric has already run onCreate for the application; calling it again lets startup
        // see the FirebaseApp just initialized.
        app.onCreate()
        assertTrue(AlertApplication.firebaseReady)
        assertTrue(ShadowLog.getLogsForTag("SignalApp").any { it.msg.endsWith("projectId=signal-demo") })
    }
}
