/*
 * Builds the activity's view model, draws RouteMeasureApp inside MaterialTheme, and hands the app
 * a callback that launches one multi-permission request. The request always asks for fine and
 * coarse location, and adds notification permission only when the view model reports it is
 * missing. The single answer is reduced to granted or denied for the view model.
 */
package com.renvenor.routemeasure

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

/**
 * Launcher activity: hosts RouteMeasureApp and asks for the permissions it needs.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: RouteMeasureViewModel by viewModels()

    // Fine or coarse location is enough, as the view model's own check holds.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            ) {
                viewModel.onPermissionGranted()
            } else {
                viewModel.onPermissionDenied()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                RouteMeasureApp(viewModel, ::requestPermissions)
            }
        }
    }

    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Notification permission is added only when missing. Its answer never affects the granted
        // or denied verdict above, which looks at the two location entries alone.
        if (!viewModel.hasNotificationPermission()) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        permissionRequest.launch(permissions.toTypedArray())
    }
}
