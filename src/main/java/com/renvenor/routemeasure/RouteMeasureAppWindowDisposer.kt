/*
 * Compose effect cleanup that clears the window's keep-screen-on flag once the effect leaves
 * composition.
 */
package com.renvenor.routemeasure

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class RouteMeasureAppWindowDisposer(
    private val window: Window
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
