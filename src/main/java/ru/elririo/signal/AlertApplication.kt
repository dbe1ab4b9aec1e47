/*
 * Sets up notification channels and Firebase once per process at startup, and records in
 * firebaseReady whether Firebase came up so other code can check it.
 */
package ru.elririo.signal

import android.app.Application
import android.util.Log

import com.google.firebase.FirebaseApp

class AlertApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        NotificationHelper.createChannels(this)
        initializeFirebase()
    }

    /**
     * initializeApp returns null when no Firebase options are found in resources; both that case
     * and an exception leave firebaseReady false.
     */
    private fun initializeFirebase() {
        try {
            val firebaseApp = FirebaseApp.initializeApp(this)
            firebaseReady = firebaseApp != null

            if (firebaseApp != null) {
                val projectId = firebaseApp.options.projectId
                Log.i(TAG, "Firebase успешно подключён: projectId=$projectId")
            } else {
                Log.e(TAG, "Firebase не инициализирован. Проверьте app/google-services.json")
            }
        } catch (error: Exception) {
            firebaseReady = false
            Log.e(TAG, "Не удалось инициализировать Firebase", error)
        }
    }

    companion object {
        private const val TAG = "SignalApp"

        /**
         * Volatile so reads from other threads see the value written here; it can be changed only
         * inside this class.
         */
        @Volatile
        var firebaseReady: Boolean = false
            private set
    }
}
