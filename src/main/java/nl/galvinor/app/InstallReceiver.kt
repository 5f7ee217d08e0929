package nl.galvinor.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.widget.Toast

/** Receives the results of the install sessions that UpdateActivity commits. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A result without a status counts as success, as does STATUS_SUCCESS: nothing is reported.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // The receiver's context is not an activity, so the confirmation needs a new task
                // to start.
                context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            else -> {
                val text = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                // A result that no open update screen takes is shown here.
                if (listener?.invoke(status, text) != true) {
                    // An empty message falls back to update_unknown, so the toast never shows a
                    // blank reason.
                    val reason = text.ifEmpty { context.getString(R.string.update_unknown) }
                    Toast.makeText(context, context.getString(R.string.update_install_failed, reason), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * sender() uses the session id as request code, so each session gets its own broadcast, and
     * FLAG_UPDATE_CURRENT only refreshes that session's one.
     */
    companion object {
        /** The open update screen's handler of a failed install; returns whether it took the result. */
        @Volatile var listener: ((Int, String) -> Boolean)? = null

        /** Status receiver of a session's commit; mutable so that the installer can fill in the status. */
        fun sender(context: Context, session: Int): IntentSender = PendingIntent.getBroadcast(
            context,
            session,
            Intent(context, InstallReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        ).intentSender
    }
}
