/*
 * Keeps the chosen measurement unit in private shared preferences and mirrors it in a StateFlow,
 * so observers see changes at once. The flow is seeded from storage when the store is built, and
 * setUnit writes storage before updating the flow.
 */
package com.renvenor.routemeasure.data.settings

import android.content.Context
import com.renvenor.routemeasure.data.model.MeasurementUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Must stay declared after prefs, because loadUnit reads prefs while this initialiser runs.
     */
    private val _unit = MutableStateFlow(loadUnit())

    val unit: StateFlow<MeasurementUnit> = _unit.asStateFlow()

    fun setUnit(unit: MeasurementUnit) {
        prefs.edit().putString(KEY_UNIT, unit.name).apply()
        _unit.value = unit
    }

    private fun loadUnit(): MeasurementUnit {
        val stored = prefs.getString(KEY_UNIT, MeasurementUnit.IMPERIAL.name)
        return try {
            // A stored name that matches no enum constant makes valueOf throw, which falls back to
            // IMPERIAL.
            MeasurementUnit.valueOf(stored ?: MeasurementUnit.IMPERIAL.name)
        } catch (e: IllegalArgumentException) {
            MeasurementUnit.IMPERIAL
        }
    }

    companion object {
        private const val PREFS_NAME = "route_measure_settings"
        private const val KEY_UNIT = "measurement_unit"
    }
}
