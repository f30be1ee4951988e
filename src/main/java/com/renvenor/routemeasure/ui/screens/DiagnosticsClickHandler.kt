/*
 * Wraps a no-argument callback in a function object that forwards each call to it.
 */
package com.renvenor.routemeasure.ui.screens

internal class DiagnosticsClickHandler(
	private val onDiagnosticsClick: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		onDiagnosticsClick()
	}
}
