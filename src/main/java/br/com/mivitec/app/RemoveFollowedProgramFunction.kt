/*
 * Adapts removeFollowedProgram to an (Int) -> Unit by binding the preferences and both
 * followed-program states, so callers pass only the program id.
 */
package br.com.mivitec.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class RemoveFollowedProgramFunction(
    private val preferences: SharedPreferences,
    private val followedProgramIds: MutableState<Set<Int>>,
    private val followedProgramChannels: MutableState<Map<Int, String>>
) : (Int) -> Unit {
    override fun invoke(programId: Int) {
        removeFollowedProgram(preferences, followedProgramIds, followedProgramChannels, programId)
    }
}
