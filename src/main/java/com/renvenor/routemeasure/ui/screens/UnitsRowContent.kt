/*
 * Renders a full-width settings row with a "Units" label on the left and two unit choices on the
 * right. Reading measurementUnit.value here ties the choices to that State, and each choice passes
 * its own unit to viewModel.setMeasurementUnit when clicked.
 */
package com.renvenor.routemeasure.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvenor.routemeasure.data.model.MeasurementUnit
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

@Composable
internal fun ColumnScope.UnitsRowContent(
	measurementUnit: State<MeasurementUnit>,
	viewModel: RouteMeasureViewModel,
) {
	Row(
		modifier = Modifier.fillMaxWidth().padding(16.dp),
		horizontalArrangement = Arrangement.SpaceBetween,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			text = "Units",
			style = MaterialTheme.typography.bodyLarge,
		)
		// SpaceBetween on the outer row pushes this group to the right edge, and spacedBy keeps
		// 8dp between the two buttons.
		Row(
			horizontalArrangement = Arrangement.spacedBy(8.dp),
			verticalAlignment = Alignment.Top,
		) {
			// The flag is true only while the state holds IMPERIAL, so at most one of the two
			// buttons is marked at a time.
			UnitButton(
				"Imperial",
				measurementUnit.value == MeasurementUnit.IMPERIAL,
				{
					viewModel.setMeasurementUnit(MeasurementUnit.IMPERIAL)
				},
			)
			UnitButton(
				"Metric",
				measurementUnit.value == MeasurementUnit.METRIC,
				{
					viewModel.setMeasurementUnit(MeasurementUnit.METRIC)
				},
			)
		}
	}
}
