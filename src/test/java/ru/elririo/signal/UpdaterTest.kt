/*
 * Exercises Updater against fake HTTPS answers. check() reads the manifest at Updater.MANIFEST_URL
 * and returns an AppRelease only when it is newer than the installed version. It rejects a bad
 * status, bad versions, non-HTTPS links, malformed hashes and sizes out of range.
 * downloadAndInstall() first needs the install permission, then downloads to
 * cache/updates/signal-update.apk, verifies size and SHA-256, and opens the installer through a
 * FileProvider URI. Each Updater call runs in a Main-dispatcher coroutine whose looper the test
 * turns by hand. The APK body is a fixed 100 000-byte array whose SHA-256 is computed here for the
 * manifest.
 */
package ru.elririo.signal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val apk = ByteArray(100_000) { (it % 251).toByte() }
    /**
     * Lowercase hex of the digest, 64 characters; the rejection test drops one character to make
     * it malformed.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val apkUrl = "https://updates.example/signal.apk"
    private val release = AppRelease("1.2.0", apkUrl, sha, apk.size.toLong(), "")
    /**
     * Where a download is expected to land; tests check it remains only after a good download.
     */
    private val downloaded = File(activity.cacheDir, "updates/signal-update.apk")

    /** Fakes the HTTPS answers: URL's handler factory can be set once per JVM, so it reads this map. */
    private class FakeConnection(url: URL) : HttpURLConnection(url) {
        // getValue throws for any URL without a registered answer, so an unexpected request fails
        // the test.
        private val answer = answers.getValue(url.toString())
        override fun getResponseCode() = answer.first
        override fun getInputStream() = ByteArrayInputStream(answer.second)
        override fun getHeaderField(name: String?) = null
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    companion object {
        val answers = mutableMapOf<String, Pair<Int, ByteArray>>()

        init {
            // URL.setURLStreamHandlerFactory throws if set twice in one JVM, so it is installed
            // once here; only https is redirected, while other protocols get null and keep their
            // default handler.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = FakeConnection(url)
                }
            }
        }
    }

    private fun serve(manifest: String, code: Int = 200) {
        // Each call replaces both answers, so a test can change the manifest between checks.
        answers[Updater.MANIFEST_URL] = code to manifest.toByteArray()
        answers[apkUrl] = 200 to apk
    }

    /**
     * Builds the wrapped form with a latest object; each parameter can be changed to trigger one
     * rejection.
     */
    private fun latest(version: String = "1.2.0", url: String = apkUrl, sha256: String = sha, size: Long = apk.size.toLong()) =
        """{"latest": {"version": "$version", "url": "$url", "sha256": "$sha256", "size": $size, "notes": "n"}}"""

    /** Runs the block as a screen's coroutine on the main thread, turning the looper until it ends. */
    private fun <T> onMain(block: suspend () -> T): Result<T> {
        var result: Result<T>? = null
        // runCatching keeps a failure inside the Result, so tests can compare error messages
        // rather than lose the exception in the coroutine.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        // Dispatchers.Main runs on Robolectric's main looper, which only advances when idled, so
        // the loop turns it until the block stores its result; the sleep gives background work
        // time.
        while (result == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    private fun checkError(manifest: String, code: Int = 200): String? {
        serve(manifest, code)
        return onMain { Updater.check("1.0") }.exceptionOrNull()?.message
    }

    @Test
    fun checkReturnsOnlyANewerRelease() {
        serve(latest())
        assertEquals(AppRelease("1.2.0", apkUrl, sha, apk.size.toLong(), "n"), onMain { Updater.check("1.1.9") }.getOrThrow())
        // The installed version 1.2 is treated as equal to 1.2.0, so no release is returned.
        assertNull(onMain { Updater.check("1.2") }.getOrThrow())
    }

    @Test
    fun checkAcceptsTheBareObjectWithRussianKeys() {
        // The bare object with Russian keys is accepted: the uppercase hash is kept as given, size
        // 0 passes, and the missing notes become empty.
        serve("""{"версия": "2.0", "url": "$apkUrl", "sha256": "${sha.uppercase()}", "размер": 0}""")
        assertEquals(AppRelease("2.0", apkUrl, sha.uppercase(), 0, ""), onMain { Updater.check("1.0") }.getOrThrow())
    }

    @Test
    fun checkRejectsBadManifests() {
        assertEquals("Сервер обновлений ответил HTTP 500", checkError(latest(), code = 500))
        assertEquals("Неверный формат версии в latest.json", checkError(latest(version = "1.2-beta")))
        assertEquals("Ссылка на APK должна использовать HTTPS", checkError(latest(url = "http://updates.example/a.apk")))
        assertEquals("В latest.json указан неверный SHA-256", checkError(latest(sha256 = sha.drop(1))))
        // 250 × 1024 × 1024 + 1 = 262 144 001 bytes, one byte past 250 MiB, is rejected.
        assertEquals("Размер APK в latest.json недопустим", checkError(latest(size = 250L * 1024 * 1024 + 1)))
    }

    @Test
    fun isNewerComparesPartsAsNumbers() {
        // Parts compare as numbers, so 10 beats 9; a missing part acts as 0, so 1.2.1 beats 1.2
        // but 1.2 does not beat 1.2.0; a non-numeric part never wins.
        assertTrue(Updater.isNewer("1.10", "1.9"))
        assertTrue(Updater.isNewer("1.2.1", "1.2"))
        assertFalse(Updater.isNewer("1.2", "1.2.0"))
        assertFalse(Updater.isNewer("1.x", "1.0"))
    }

    @Test
    fun downloadChecksTheApkAndStartsTheInstaller() {
        serve(latest())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val progress = mutableListOf<Int>()
        assertTrue(onMain { Updater.downloadAndInstall(activity, release) { progress += it } }.getOrThrow())

        // The last progress report is exactly 100, and every earlier one lies in 0..99.
        assertEquals(100, progress.last())
        assertTrue(progress.dropLast(1).all { it in 0..99 })
        assertTrue(apk.contentEquals(downloaded.readBytes()))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI from the app's FileProvider under the updates path,
        // with read permission granted by flag.
        assertEquals("content://ru.elririo.signal.fileprovider/updates/signal-update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun badSizeOrHashDeletesTheDownload() {
        serve(latest())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // A size one byte larger than served fails the size check; the other copy carries a
        // well-formed hash that differs from the served one.
        val wrongSize = release.copy(size = apk.size + 1L)
        val wrongHash = release.copy(sha256 = "0".repeat(64))
        assertEquals("Размер APK не совпадает с описанием релиза", onMain { Updater.downloadAndInstall(activity, wrongSize) {} }.exceptionOrNull()?.message)
        assertFalse(downloaded.exists())
        assertEquals("Проверка SHA-256 не пройдена. Файл удалён.", onMain { Updater.downloadAndInstall(activity, wrongHash) {} }.exceptionOrNull()?.message)
        assertFalse(downloaded.exists())
        // Neither failed download starts the installer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutInstallPermissionOpensSettingsAndDownloadsNothing() {
        serve(latest())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // Returns false, opens the unknown-sources settings for this package, and downloads
        // nothing.
        assertFalse(onMain { Updater.downloadAndInstall(activity, release) {} }.getOrThrow())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.elririo.signal", settings.dataString)
        assertFalse(downloaded.exists())
    }
}
