package br.com.mivitec.app

import br.com.mivitec.app.notifications.ProgramAlertScheduler

/**
 * Thin suspending wrapper so alert cancellation can be called from coroutines.
 */
internal suspend fun cancelProgramAlerts(context: android.content.Context) {
	ProgramAlertScheduler.cancelAll(context)
}
