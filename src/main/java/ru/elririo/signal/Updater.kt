/*
 * Checks a JSON release manifest and installs a newer APK. check reads the manifest over HTTPS,
 * validates its fields and returns an AppRelease only when its version is higher than the
 * installed one. downloadAndInstall takes that release, streams the APK into the cache directory
 * while hashing it, and hands the verified file to the system installer through a FileProvider
 * URI. Network and disk work runs on Dispatchers.IO, while progress callbacks and activity
 * launches are switched to Dispatchers.Main.
 */
package ru.elririo.signal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Обновление SIGNAL.
 * Манифест и APK загружаются только по HTTPS, SHA-256 APK проверяется после загрузки.
 */
object Updater {
    /**
     * Единственная адрес-константа обновлений.
     */
    const val MANIFEST_URL = "https://updates.example/api/versions.php"

    /**
     * Верхний предел размера APK (250 МБ).
     */
    private const val MAX_APK_SIZE = 250L * 1024L * 1024L

    /**
     * Both the manifest and the APK connections use these timeouts, in milliseconds.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 30_000

    suspend fun check(currentVersion: String): AppRelease? = withContext(Dispatchers.IO) {
        // This guard runs before any network request, and a failure throws
        // IllegalArgumentException to the caller.
        require(MANIFEST_URL.startsWith("https://", ignoreCase = true) && !MANIFEST_URL.contains("YOUR-DOMAIN")) {
            "Укажите реальный HTTPS-адрес latest.json в Updater.kt"
        }

        val connection = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            // Redirects are followed, so connection.url may differ from MANIFEST_URL after the
            // response arrives. The protocol check below inspects that final URL.
            instanceFollowRedirects = true
        }

        try {
            val code = connection.responseCode
            check(code == HttpURLConnection.HTTP_OK) {
                "Сервер обновлений ответил HTTP $code"
            }
            check(connection.url.protocol.equals("https", ignoreCase = true)) {
                "Сервер обновлений должен использовать HTTPS"
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(body)
            // Both a wrapper object with a "latest" key and a flat object are accepted, and each
            // field also falls back to an alternative key name.
            val latestObj = root.optJSONObject("latest") ?: root
            val remote = AppRelease(
                version = latestObj.optString("version", latestObj.optString("версия", "")).trim(),
                url = latestObj.optString("url", "").trim(),
                sha256 = latestObj.optString("sha256", "").trim(),
                size = latestObj.optLong("size", latestObj.optLong("размер", 0L)),
                notes = latestObj.optString("notes", "")
            )

            // One to four numeric groups are allowed, so "2.10.3" passes and "2.x" or "v2" fail.
            require(remote.version.matches(Regex("""\d+(\.\d+){0,3}"""))) {
                "Неверный формат версии в latest.json"
            }
            require(remote.url.startsWith("https://", ignoreCase = true)) {
                "Ссылка на APK должна использовать HTTPS"
            }
            require(remote.sha256.matches(Regex("""(?i)[0-9a-f]{64}"""))) {
                "В latest.json указан неверный SHA-256"
            }
            // A size of 0 means the size is unknown. It passes this check, and the download then
            // relies on Content-Length for progress and skips the exact-size check.
            require(remote.size in 0..MAX_APK_SIZE) {
                "Размер APK в latest.json недопустим"
            }

            // An equal or older version yields null, so callers treat null as "no update".
            if (isNewer(remote.version, currentVersion)) remote else null
        } finally {
            connection.disconnect()
        }
    }

    suspend fun downloadAndInstall(
        activity: Activity,
        release: AppRelease,
        onProgress: (Int) -> Unit
    ): Boolean {
        // Для установки APK пользователь должен вручную разрешить
        // установку именно для этого приложения.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The app-specific unknown-sources settings screen opens, and false tells the caller
            // that nothing was downloaded.
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return false
        }

        val apk = withContext(Dispatchers.IO) {
            val updateDir = File(activity.cacheDir, "updates")
            // Earlier downloads are wiped, so the cache holds at most this one update file.
            if (updateDir.exists()) updateDir.deleteRecursively()
            updateDir.mkdirs()
            val target = File(updateDir, "signal-update.apk")

            val connection = (URL(release.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }

            try {
                val code = connection.responseCode
                check(code == HttpURLConnection.HTTP_OK) { "Не удалось скачать APK: HTTP $code" }
                check(connection.url.protocol.equals("https", ignoreCase = true)) {
                    "Загрузка APK разрешена только по HTTPS"
                }

                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                // A positive manifest size takes precedence, then Content-Length. If neither is
                // known (-1), no intermediate progress is reported.
                val totalSize = if (release.size > 0) release.size else connection.getHeaderFieldLong("Content-Length", -1L)

                connection.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The running total includes the chunk just read, so an oversized
                            // chunk is rejected before it is written to the file.
                            check(downloaded <= MAX_APK_SIZE) { "APK превышает допустимый размер" }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)

                            if (totalSize > 0) {
                                // Progress is capped at 99 so that 100 only appears after the hash
                                // check. For example, 50 MB of 200 MB gives 25.
                                val progress = ((downloaded * 100) / totalSize).toInt().coerceIn(0, 99)
                                withContext(Dispatchers.Main) { onProgress(progress) }
                            }
                        }
                    }
                }

                if (release.size > 0) {
                    // With a declared size, the byte count must match exactly. A truncated or
                    // padded file fails here even before the hash comparison.
                    check(downloaded == release.size) { "Размер APK не совпадает с описанием релиза" }
                }
                // The digest is formatted as 64 lowercase hex characters, and the comparison
                // ignores case to match the manifest's case-insensitive pattern.
                val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actualSha.equals(release.sha256, ignoreCase = true)) {
                    target.delete()
                    error("Проверка SHA-256 не пройдена. Файл удалён.")
                }
                withContext(Dispatchers.Main) { onProgress(100) }
                target
            } catch (e: Exception) {
                target.delete()
                throw e
            } finally {
                connection.disconnect()
            }
        }

        withContext(Dispatchers.Main) {
            // The authority is the package name plus ".fileprovider". FileProvider throws if no
            // configured provider path covers the updates directory.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without file-system
                // access to the app's cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        }
        return true
    }

    /**
     * Versions are compared one numeric segment at a time, with missing or non-numeric segments
     * counted as 0. So "1.2.10" beats "1.2.9", while "1.2" versus "1.2.0" is false.
     */
    internal fun isNewer(candidate: String, installed: String): Boolean {
        val left = candidate.split(".").map { it.toIntOrNull() ?: 0 }
        val right = installed.split(".").map { it.toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(index) { 0 }
            val r = right.getOrElse(index) { 0 }
            if (l != r) return l > r
        }
        return false
    }
}
