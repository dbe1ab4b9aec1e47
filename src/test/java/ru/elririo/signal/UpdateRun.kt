/*
 * The README's update run, not part of the plain test run: does what the app's update screen
 * would, with a Robolectric Activity. It checks for a release newer than -Dinstalled and, for one,
 * downloads and installs it: first without the install permission, then granted as the user would.
 */
package ru.elririo.signal

import android.app.Activity
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateRun {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun run() = onScreen {
        val release = try {
            Updater.check(System.getProperty("installed", "1.0"))
        } catch (error: Exception) {
            println("Ошибка проверки: ${error.message}")
            return@onScreen
        }
        if (release == null) return@onScreen println("Обновлений нет")
        println("Доступна версия ${release.version}: ${release.url}, ${release.size} байт, sha256 ${release.sha256}")
        for (granted in listOf(false, true)) {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(granted)
            val started = Updater.downloadAndInstall(activity, release) { println("Загрузка: $it%") }
            val intent = shadowOf(activity).nextStartedActivity
            println("Установка начата: $started; открыт экран ${intent.action} ${intent.data} ${intent.type}")
        }
    }

    /** Runs the block on the main thread as a screen's coroutine would, turning the looper until it ends. */
    private fun onScreen(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
