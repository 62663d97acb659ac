package br.com.mivitec.app.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.app.NotificationCompat
import br.com.mivitec.app.MainActivity
import br.com.mivitec.app.R
import br.com.mivitec.app.model.DailySchedule
import br.com.mivitec.app.model.EpgProgramme
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Alarms for the followed programmes' showings: sync replaces every earlier alarm with one per
 * showing ahead (leadMinutes before it, and at its start when asked); ProgramAlertReceiver posts
 * the notification when an alarm goes off.
 */
object ProgramAlertScheduler {
    private const val PREFERENCES = "transcendental"
    private const val KEY_REQUEST_CODES = "program_alert_request_codes"
    private const val CHANNEL_ID = "transcendental_program_alerts"
    internal const val EXTRA_PROGRAMME = "programme"
    internal const val EXTRA_STATION = "station"
    internal const val EXTRA_MINUTES_BEFORE = "minutes_before"
    internal const val EXTRA_LANGUAGE = "language"

    /** Returns how many alarms were set. */
    fun sync(
        context: Context,
        schedulesByChannel: List<Triple<DailySchedule, Set<Int>, String?>>,
        leadMinutes: Int,
        notifyAtStart: Boolean,
    ): Int {
        cancelAll(context)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val now = System.currentTimeMillis()
        val requestCodes = mutableSetOf<String>()
        for ((schedule, programIds, language) in schedulesByChannel) {
            for (programme in schedule.programmes.filter { it.programId in programIds }) {
                val start = startMillis(programme, schedule.timezone)
                val alerts = listOfNotNull(
                    leadMinutes.takeIf { it > 0 }?.let { start - it * 60_000L to it },
                    (start to 0).takeIf { notifyAtStart },
                )
                for ((at, minutesBefore) in alerts.filter { it.first > now }) {
                    val requestCode = programme.scheduleId * 2 + if (minutesBefore == 0) 1 else 0
                    val intent = Intent(context, ProgramAlertReceiver::class.java)
                        .putExtra(EXTRA_PROGRAMME, programme.title)
                        .putExtra(EXTRA_STATION, schedule.channelTitle)
                        .putExtra(EXTRA_MINUTES_BEFORE, minutesBefore)
                        .putExtra(EXTRA_LANGUAGE, language)
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(
                        context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    requestCodes += requestCode.toString()
                }
            }
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_REQUEST_CODES, requestCodes).apply()
        return requestCodes.size
    }

    fun cancelAll(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        preferences.getStringSet(KEY_REQUEST_CODES, emptySet()).orEmpty().forEach { code ->
            PendingIntent.getBroadcast(context, code.toInt(), Intent(context, ProgramAlertReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
                alarmManager.cancel(it)
                it.cancel()
            }
        }
        preferences.edit().remove(KEY_REQUEST_CODES).apply()
    }

    /** Posts an alert now: "starts in N minutes" when minutesBefore > 0, else "is starting now". */
    fun notify(context: Context, programme: String, station: String, minutesBefore: Int, language: String?) {
        val localized = language?.let {
            context.createConfigurationContext(Configuration(context.resources.configuration).apply {
                setLocale(Locale.forLanguageTag(it))
            })
        } ?: context
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, localized.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH))
        val title = if (minutesBefore > 0) {
            localized.getString(R.string.notification_before_title, programme, minutesBefore)
        } else {
            localized.getString(R.string.notification_start_title, programme)
        }
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(localized.getString(R.string.notification_station, station))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        manager.notify((programme + station + minutesBefore).hashCode(), notification)
    }

    private fun startMillis(programme: EpgProgramme, timezone: String): Long =
        programme.startsAtUtc?.let { Instant.parse(it).toEpochMilli() }
            ?: LocalDateTime.parse(programme.startsAt).atZone(ZoneId.of(timezone)).toInstant().toEpochMilli()
}

/** Posts the alert that ProgramAlertScheduler set, at its time. */
class ProgramAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ProgramAlertScheduler.notify(
            context,
            intent.getStringExtra(ProgramAlertScheduler.EXTRA_PROGRAMME).orEmpty(),
            intent.getStringExtra(ProgramAlertScheduler.EXTRA_STATION).orEmpty(),
            intent.getIntExtra(ProgramAlertScheduler.EXTRA_MINUTES_BEFORE, 0),
            intent.getStringExtra(ProgramAlertScheduler.EXTRA_LANGUAGE),
        )
    }
}
