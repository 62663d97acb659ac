/*
 * Detaches a Player.Listener from a MediaController when the Compose effect that registered it is
 * disposed.
 */
package br.com.mivitec.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class ControllerListenerDisposable(
    private val controller: MediaController,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
