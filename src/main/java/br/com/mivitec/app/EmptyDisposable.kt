package br.com.mivitec.app

import androidx.compose.runtime.DisposableEffectResult

/** Disposal result that has nothing to release. */
private class EmptyDisposable : DisposableEffectResult {
    /**
     * Nothing is registered here, so disposal has no work to do.
     */
    override fun dispose() {}
}
