/*
 * Delegates to ProgramAlertScheduler.cancelAll, suspending the caller until it returns.
 */
package br.com.mivitec.app

import android.content.Context
import br.com.mivitec.app.notifications.ProgramAlertScheduler

internal suspend fun cancelProgramAlerts(context: Context) {
	ProgramAlertScheduler.cancelAll(context)
}
