/*
 * Exercises the app's update screen end to end under Robolectric. Each test writes a latest.json,
 * and usually an APK, into a temporary folder served by UpdateServer. It then launches whatever
 * activity the launcher intent names and polls the main looper until the message view shows the
 * expected string. Install results are injected by firing InstallReceiver's status IntentSender
 * with chosen status extras, reaching either the open screen or a toast. Every launched controller
 * is remembered so that close can destroy leftover screens and shut the server, which clears the
 * proxy properties.
 */
package nl.galvinor.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled only by launch, so each test's activities can be torn down after it.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private var server: UpdateServer? = null

    @After
    fun close() {
        // The isDestroyed check skips controllers a test already destroyed itself, as
        // installResultsReachTheScreenAndRetryGoesOn does.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server?.close()
    }

    /** Publishes version [code] on the stand-in server, with the APK's real SHA-256 unless one is given. */
    private fun publish(code: Int, file: String = "rijdendoor_$code.apk", sha256: String? = null, apk: Boolean = true) {
        // The server is created once per test; later publish calls overwrite latest.json in the
        // same folder, so the next launch sees the newest entry.
        if (server == null) server = UpdateServer(folder.root)
        // A fixed 150 000-byte pattern, where it * 31 wraps in toByte. size and the default hash
        // come from these bytes even when apk is false, so the manifest can describe a file that
        // is absent.
        val bytes = ByteArray(150_000) { (it * 31).toByte() }
        if (apk) File(folder.root, file).writeBytes(bytes)
        // Each byte becomes two lowercase hex digits, giving 64 characters; "0".repeat(64) keeps
        // that length but cannot match this content.
        val hash = sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        File(folder.root, "latest.json").writeText(
            """{"code": $code, "name": "1.$code", "file": "$file", "size": ${bytes.size}, "sha256": "$hash"}"""
        )
    }

    /** Starts the app as its host does: the launcher intent and the activity that it names. */
    private fun launch(mayInstall: Boolean = true): ActivityController<out Activity> {
        // The flag is set on the shared package manager shadow before the activity is built, so
        // each launch states it explicitly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(mayInstall)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup drives the activity through create, start and resume, so the screen's first check
        // starts at once.
        return Robolectric.buildActivity(type, intent).setup().also { screens += it }
    }

    /**
     * Background work ends on other threads, so the main looper is idled on each poll to run what
     * they posted; the test fails only once a check misses after the 20-second deadline.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.untilMessage(text: String) = until { text(R.id.update_message) == text }

    /**
     * The default "1.3" is the name publish(3) writes, "1.$code".
     */
    private fun Activity.untilReady(name: String = "1.3") = untilMessage(getString(R.string.update_ready, name))

    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun Activity.assertButtons(primary: Int, secondary: Int) {
        assertEquals(getString(primary), text(R.id.update_primary))
        assertEquals(getString(secondary), text(R.id.update_secondary))
    }

    private fun Activity.install(): PackageInstaller.SessionInfo {
        packageManager.packageInstaller
        click(R.id.update_primary)
        untilMessage(getString(R.string.update_installing))
        // single() fails unless exactly one session exists once the installing message shows.
        return packageManager.packageInstaller.allSessions.single()
    }

    private fun Activity.report(session: Int, status: Int, extras: Intent.() -> Unit = {}) {
        // The sender's PendingIntent is mutable, so the status extras are filled into
        // InstallReceiver's intent; idling afterwards runs onReceive before the caller asserts.
        InstallReceiver.sender(this, session).sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnTheUpdateScreenAndFailsWithoutServer() {
        val screen = launch().get()
        // Nothing is published and no server is started, so the check can only fail.
        screen.untilMessage(app.getString(R.string.update_check_failed))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.update_progress).visibility)
        screen.assertButtons(R.string.button_retry, R.string.button_close)
    }

    @Test
    fun checkShowsReadyAllowCurrentOrFailed() {
        publish(3)
        val ready = launch().get()
        ready.untilReady()
        ready.assertButtons(R.string.button_update, R.string.button_later)

        val allow = launch(mayInstall = false).get()
        allow.untilMessage(app.getString(R.string.update_allow, "1.3"))
        allow.assertButtons(R.string.button_settings, R.string.button_later)

        publish(2)
        val current = launch().get()
        until { current.isFinishing }
        assertEquals(app.getString(R.string.update_current), ShadowToast.getTextOfLatestToast())

        // A file name that climbs out of the apk folder must make the check fail rather than offer
        // an update.
        publish(3, file = "../rijdendoor_3.apk")
        launch().get().untilMessage(app.getString(R.string.update_check_failed))
    }

    @Test
    fun settingsAskForThePermissionAndResumeDownloads() {
        publish(3)
        val controller = launch(mayInstall = false)
        val screen = controller.get()
        screen.untilMessage(app.getString(R.string.update_allow, "1.3"))
        screen.click(R.id.update_primary)
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:nl.galvinor.app", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // After the permission is granted, pausing and resuming alone must carry the screen on to
        // installing, without pressing update.
        screen.packageManager.packageInstaller
        controller.pause().resume()
        screen.untilMessage(app.getString(R.string.update_installing))
    }

    @Test
    fun downloadChecksTheFileAndOpensAnInstallSession() {
        publish(3)
        val screen = launch().get()
        screen.untilReady()
        assertEquals("nl.galvinor.app", screen.install().appPackageName)
        // The downloaded copy under cacheDir/apk is expected to be gone once the session is open.
        until { File(screen.cacheDir, "apk").list()!!.isEmpty() }

        // A wrong hash yields bad_file; with no APK the server answers 404, giving
        // download_failed.
        publish(3, sha256 = "0".repeat(64))
        launch().get().apply { untilReady(); click(R.id.update_primary) }.untilMessage(app.getString(R.string.update_bad_file))

        publish(4, apk = false)
        launch().get().apply { untilReady("1.4"); click(R.id.update_primary) }.untilMessage(app.getString(R.string.update_download_failed))
    }

    @Test
    fun installResultsReachTheScreenAndRetryGoesOn() {
        publish(3)
        val controller = launch()
        val screen = controller.get()
        screen.untilReady()
        val session = screen.install().sessionId

        screen.report(session, PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "geen ruimte") }
        assertEquals(app.getString(R.string.update_install_failed, "geen ruimte"), screen.text(R.id.update_message))
        screen.assertButtons(R.string.button_retry, R.string.button_close)

        // An empty new intent acts as the retry and must reopen installing.
        controller.newIntent(Intent())
        screen.untilMessage(app.getString(R.string.update_installing))
        screen.report(session, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(app.getString(R.string.update_aborted), screen.text(R.id.update_message))

        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        screen.report(session, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirmation) }
        // The confirmation is started from the application context, so it is read from the app's
        // shadow and must carry FLAG_ACTIVITY_NEW_TASK.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirmation.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        screen.report(session, PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "te laat") }
        // This failure is expected as a toast, not on the screen; after destroy, a failure without
        // a message shows update_unknown as its reason.
        assertEquals(app.getString(R.string.update_install_failed, "te laat"), ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
        screen.report(session, PackageInstaller.STATUS_FAILURE)
        assertEquals(app.getString(R.string.update_install_failed, app.getString(R.string.update_unknown)), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelAndLaterCloseTheScreen() {
        publish(3)
        val checking = launch().get()
        // The secondary button is pressed while the check may still be running and must finish the
        // screen.
        checking.click(R.id.update_secondary)
        assertTrue(checking.isFinishing)

        val ready = launch().get()
        ready.untilReady()
        ready.click(R.id.update_secondary)
        assertTrue(ready.isFinishing)
    }
}
