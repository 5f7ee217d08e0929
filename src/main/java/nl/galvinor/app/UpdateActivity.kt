/*
 * Updates the app in place: a worker thread reads a JSON release description, and if its version
 * code is above the running build, the activity asks for the install-unknown-apps permission when
 * needed, downloads the APK into the cache and verifies its size and SHA-256, then writes it into
 * a PackageInstaller session. The State value decides both what show() displays and what the
 * primary button does. Each background task captures the current job number, and post() drops
 * results once that number has moved on, so a newer check, a newer download or onDestroy silently
 * supersedes older work. Install results come back through InstallReceiver's listener, which is
 * set in onCreate and cleared in onDestroy.
 */
package nl.galvinor.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

class UpdateActivity : Activity() {
    /**
     * code is compared with VERSION_CODE, file is appended to the download URL, and size and
     * sha256 are checked against the downloaded bytes.
     */
    private class Apk(val code: Int, val name: String, val file: String, val size: Long, val sha256: String)

    private enum class State { Checking, Allow, Ready, Downloading, Installing, Failed }

    private lateinit var message: TextView
    private lateinit var progress: ProgressBar
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private var apk: Apk? = null
    private var state = State.Checking
    private var failure = ""
    /**
     * Generation counter bumped by every check, every download and onDestroy; worker threads
     * compare their captured value with it to know they are stale, hence volatile.
     */
    @Volatile private var job = 0
    /**
     * The connection currently downloading, kept so onDestroy can disconnect it.
     */
    @Volatile private var transfer: HttpURLConnection? = null
    /**
     * Kept in a field so onDestroy can compare this exact instance with the registered one before
     * clearing it.
     */
    private val listener: (Int, String) -> Boolean = { status, text -> installed(status, text) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        message = findViewById(R.id.update_message)
        progress = findViewById(R.id.update_progress)
        primary = findViewById(R.id.update_primary)
        secondary = findViewById(R.id.update_secondary)
        primary.setOnClickListener { onPrimary() }
        secondary.setOnClickListener { finish() }
        InstallReceiver.listener = listener
        check()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A relaunch while in the failed state acts like pressing Retry.
        if (state == State.Failed) onPrimary()
    }

    override fun onResume() {
        super.onResume()
        // Continue once the install permission has been granted in the settings screen.
        if (state == State.Allow && packageManager.canRequestPackageInstalls()) download()
    }

    override fun onDestroy() {
        // Any pending post() and the fetch loop now see a different job and stop.
        job++
        val channel = transfer
        // Disconnecting lets a read blocked in fetch end; it runs on its own thread rather than
        // the main thread.
        if (channel != null) thread { channel.disconnect() }
        // Cleared only if still ours, so a newer instance's registration survives.
        if (InstallReceiver.listener == listener) InstallReceiver.listener = null
        super.onDestroy()
    }

    private fun onPrimary() {
        when (state) {
            State.Allow -> startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            )
            State.Ready -> start()
            State.Failed -> check(retry = true)
            else -> Unit
        }
    }

    /**
     * With retry set, a successful check goes straight to start() instead of waiting for the
     * Update button.
     */
    private fun check(retry: Boolean = false) {
        state = State.Checking
        show()
        val mine = ++job
        thread {
            val latest = try {
                latest()
            } catch (_: Exception) {
                null
            }
            post(mine) { checked(latest, retry) }
        }
    }

    private fun checked(latest: Apk?, retry: Boolean) {
        if (latest == null) {
            fail(getString(R.string.update_check_failed))
            return
        }
        // Same or older release: show a toast and close.
        if (latest.code <= BuildConfig.VERSION_CODE) {
            Toast.makeText(this, R.string.update_current, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        apk = latest
        if (retry) start() else {
            state = if (packageManager.canRequestPackageInstalls()) State.Ready else State.Allow
            show()
        }
    }

    private fun start() {
        if (packageManager.canRequestPackageInstalls()) download() else {
            state = State.Allow
            show()
        }
    }

    private fun download() {
        val target = apk ?: return
        state = State.Downloading
        progress.progress = 0
        show()
        val mine = ++job
        val directory = File(cacheDir, "apk")
        thread {
            directory.mkdirs()
            // Files older than one hour (3,600,000 ms) are removed as leftovers; newer ones are
            // left alone.
            val stale = System.currentTimeMillis() - 60 * 60 * 1000
            directory.listFiles()?.filter { it.lastModified() < stale }?.forEach { it.delete() }
            // A random name keeps concurrent downloads from sharing a file.
            val file = File(directory, "${UUID.randomUUID()}.apk")
            try {
                val status = try {
                    fetch(target, file, mine)
                } catch (_: Exception) {
                    R.string.update_download_failed
                }
                // A cancelled or superseded download exits quietly; the finally block still
                // deletes the file.
                if (status == Cancelled || mine != job) return@thread
                if (status != 0) {
                    post(mine) { fail(getString(status)) }
                    return@thread
                }
                post(mine) {
                    state = State.Installing
                    show()
                }
                // Runs on this worker thread; the file can be deleted afterwards because its bytes
                // are already copied into the session.
                install(file)
            } catch (error: Exception) {
                post(mine) { fail(getString(R.string.update_install_failed, error.message ?: error.javaClass.simpleName)) }
            } finally {
                file.delete()
            }
        }
    }

    // Returns whether this activity handled the install result.
    private fun installed(status: Int, text: String): Boolean {
        // Returning false leaves the result unhandled by this activity when it is gone or not
        // installing. Every status that reaches the branch below is shown as a failure: aborted
        // gets its own message, anything else shows text or the unknown string.
        if (isDestroyed || state != State.Installing) return false
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) fail(getString(R.string.update_aborted))
        else fail(getString(R.string.update_install_failed, text.ifEmpty { getString(R.string.update_unknown) }))
        return true
    }

    private fun fail(text: String) {
        failure = text
        state = State.Failed
        show()
    }

    /**
     * All visible UI is derived from state; for example, Downloading shows a determinate bar,
     * hides the primary button and labels the secondary one Cancel.
     */
    private fun show() {
        val name = apk?.name ?: ""
        message.text = when (state) {
            State.Checking -> getString(R.string.update_checking)
            State.Allow -> getString(R.string.update_allow, name)
            State.Ready -> getString(R.string.update_ready, name)
            State.Downloading -> getString(R.string.update_downloading, name)
            State.Installing -> getString(R.string.update_installing)
            State.Failed -> failure
        }
        val busy = state == State.Checking || state == State.Downloading || state == State.Installing
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        progress.isIndeterminate = state != State.Downloading
        val label = when (state) {
            State.Allow -> R.string.button_settings
            State.Ready -> R.string.button_update
            State.Failed -> R.string.button_retry
            else -> 0
        }
        primary.visibility = if (label == 0) View.GONE else View.VISIBLE
        if (label != 0) primary.setText(label)
        secondary.setText(
            when (state) {
                State.Allow, State.Ready -> R.string.button_later
                State.Checking, State.Downloading -> R.string.button_cancel
                else -> R.string.button_close
            }
        )
    }

    /**
     * Runs action on the main thread only if no newer job has started and the activity still
     * exists.
     */
    private fun post(mine: Int, action: () -> Unit) = runOnUiThread {
        if (mine == job && !isDestroyed) action()
    }

    /**
     * Redirects and caches are off; connecting times out after 10 s, and reading after 15 s for
     * the description or 60 s for the APK.
     */
    private fun open(url: String, readTimeout: Int) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        this.readTimeout = readTimeout
        useCaches = false
        instanceFollowRedirects = false
        setRequestProperty("Cache-Control", "no-cache")
    }

    // Reads the published release description; null when it is missing or invalid.
    private fun latest(): Apk? {
        val connection = open("https://updates.example/apk/latest.json", 15_000)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val document = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val code = document.getInt("code")
            val file = document.getString("file")
            val size = document.getLong("size")
            val sha256 = document.getString("sha256").lowercase(Locale.ROOT)
            // A missing key throws JSONException earlier, which check() turns into null as well.
            if (code <= 0 || !FileName.matches(file) || size <= 0 || size > MaxSize || !Sha256.matches(sha256)) return null
            return Apk(code, document.optString("name", code.toString()), file, size, sha256)
        } finally {
            connection.disconnect()
        }
    }

    private fun fetch(target: Apk, file: File, mine: Int): Int {
        val connection = open("https://updates.example/apk/${target.file}", 60_000)
        transfer = connection
        try {
            // Re-checked after opening so a download superseded meanwhile does not start reading.
            if (mine != job) return Cancelled
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return R.string.update_download_failed
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var rounded = 0
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        if (mine != job) return Cancelled
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the stream exceeds the announced size instead of
                        // reading it all.
                        if (total > target.size) return R.string.update_bad_file
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Whole percent; for size 50,000,000 and total 12,500,000 this is 25, and
                        // a post happens only when the percent changes.
                        val position = (total * 100 / target.size).toInt()
                        if (position != rounded) {
                            rounded = position
                            post(mine) { progress.progress = position }
                        }
                    }
                }
            }
            // A short stream or wrong hash gives bad_file; 0 means success.
            if (total != target.size || hex(digest.digest()) != target.sha256) return R.string.update_bad_file
            return 0
        } finally {
            // Cleared only if no other download has replaced it.
            if (transfer === connection) transfer = null
            connection.disconnect()
        }
    }

    private fun install(file: File) {
        val installer = packageManager.packageInstaller
        // Drop sessions left over from earlier attempts.
        installer.mySessions.forEach { abandon(installer, it.sessionId) }
        val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(file.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Automatic install of an already-installed package.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val session = installer.createSession(parameters)
        try {
            installer.openSession(session).use { writer ->
                file.inputStream().use { input ->
                    writer.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        writer.fsync(output)
                    }
                }
                // The outcome arrives later through InstallReceiver, which calls listener.
                writer.commit(InstallReceiver.sender(this, session))
            }
        } catch (error: Exception) {
            // The session is abandoned and the error rethrown so download() reports install_failed
            // with its message.
            abandon(installer, session)
            throw error
        }
    }

    /**
     * Failures are ignored, since the session may already be gone.
     */
    private fun abandon(installer: PackageInstaller, session: Int) {
        try {
            installer.abandonSession(session)
        } catch (_: Exception) {
        }
    }

    /**
     * Lowercase, two hex digits per byte; masking turns a negative byte such as -1 into "ff",
     * matching the lowercased sha256.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        /**
         * Negative so it differs from 0 (success) and from the string resource ids fetch returns.
         */
        private const val Cancelled = -1
        /**
         * 209,715,200 bytes, the largest size latest() accepts.
         */
        private const val MaxSize = 200L * 1024 * 1024
        private val FileName = Regex("^rijdendoor_\\d+\\.apk$")
        private val Sha256 = Regex("^[0-9a-f]{64}$")
    }
}
