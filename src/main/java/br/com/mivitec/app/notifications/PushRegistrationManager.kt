/*
 * Keeps push notifications switched on or off for this install and keeps the Firebase token
 * registered with the backend through TmceApi. setEnabled saves the flag first, then either
 * unregisters on a background thread or fetches the token and hands it to registerToken.
 * registerCurrent and onNewToken re-register only while the flag is on. One SharedPreferences file
 * holds the flag, the installation id and the last registered token, and results reach callers on
 * the main thread through finish.
 */
package br.com.mivitec.app.notifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import br.com.mivitec.app.data.TmceApi
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

object PushRegistrationManager {
    const val KEY_ENABLED = "transcendental_push_enabled"
    private const val PREFERENCES = "transcendental"
    private const val KEY_INSTALLATION_ID = "push_installation_id"
    private const val KEY_FCM_TOKEN = "push_fcm_token"

    /**
     * A missing key reads as true, so push counts as enabled until the user turns it off.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    fun setEnabled(
        context: Context,
        enabled: Boolean,
        language: String,
        channelAlias: String?,
        callback: (Boolean) -> Unit = {}
    ) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The flag is written before any network work, so isEnabled reflects the request at once.
        // A failed enable turns it back off later, but a failed disable leaves it off.
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) {
            // The id is read on the calling thread before the worker starts.
            val installationId = installationId(context)
            thread {
                // The steps run in order, and the first exception skips the rest and yields false.
                // For example, if the unregister call throws, deleteToken is not called and the
                // stored token stays.
                val result = runCatching {
                    TmceApi().unregisterPushDevice(installationId, language)
                    FirebaseMessaging.getInstance().deleteToken()
                    preferences.edit().remove(KEY_FCM_TOKEN).apply()
                }.isSuccess
                finish(callback, result)
            }
            return
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                finish(callback, false)
                return@addOnCompleteListener
            }
            val token = task.result
            // The task can succeed with a null or blank result, which is treated as a failure.
            if (token.isNullOrBlank()) {
                finish(callback, false)
                return@addOnCompleteListener
            }
            registerToken(context, token, language, channelAlias) { registered ->
                if (!registered) {
                    // A failed registration switches the flag back off, so the saved state does
                    // not claim push is active.
                    preferences.edit().putBoolean(KEY_ENABLED, false).apply()
                }
                finish(callback, registered)
            }
        }
    }

    /**
     * There is no callback here, so failures pass silently.
     */
    fun registerCurrent(context: Context, language: String, channelAlias: String?) {
        if (!isEnabled(context)) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNotBlank()) registerToken(context, token, language, channelAlias)
        }
    }

    fun onNewToken(context: Context, token: String) {
        if (!isEnabled(context)) return
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The language comes from the device locale, and the channel alias comes from the same
        // preferences file.
        registerToken(
            context,
            token,
            Locale.getDefault().toLanguageTag(),
            preferences.getString("selected_channel_alias", null)
        )
    }

    private fun registerToken(
        context: Context,
        token: String,
        language: String,
        channelAlias: String?,
        callback: (Boolean) -> Unit = {}
    ) {
        thread {
            val result = runCatching {
                TmceApi().registerPushDevice(
                    installationId(context),
                    token,
                    normalizedLanguage(language),
                    channelAlias,
                    true
                )
                // The token is stored only after the register call returns without throwing.
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(KEY_FCM_TOKEN, token).apply()
            }.isSuccess
            finish(callback, result)
        }
    }

    // Reuses a stored id only if it looks valid (at least 16 chars), otherwise creates a new one.
    // Synchronized so that registration threads running together store and send one id.
    @Synchronized
    private fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val current = preferences.getString(KEY_INSTALLATION_ID, null)
        if (current != null && current.length >= 16) return current
        return UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }

    private fun normalizedLanguage(language: String): String {
        // The order of the checks matters. "pt_pt" becomes "pt-pt" and matches "pt-PT" before the
        // broader "pt" check. "pt_BR" falls through to "pt-BR", and an unmatched tag such as
        // "de-DE" ends as "en-US".
        val value = language.replace('_', '-')
        return when {
            value.startsWith("pt-PT", ignoreCase = true) -> "pt-PT"
            value.startsWith("pt", ignoreCase = true) -> "pt-BR"
            value.startsWith("es-MX", ignoreCase = true) -> "es-MX"
            value.startsWith("es", ignoreCase = true) -> "es-ES"
            value.startsWith("fr", ignoreCase = true) -> "fr-FR"
            value.startsWith("it", ignoreCase = true) -> "it-IT"
            else -> "en-US"
        }
    }

    // Delivers the result on the main thread.
    private fun finish(callback: (Boolean) -> Unit, result: Boolean) {
        // The callback is always posted rather than run inline, even when finish is already called
        // on the main thread.
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}
