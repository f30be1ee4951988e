/*
 * Dialog callback that hides the resume prompt, resumes recording of the captured session in the
 * view model, then navigates to the active screen.
 */
package com.renvenor.routemeasure

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.ui.navigation.Screen
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class RouteMeasureResumeAction(
    private val viewModel: RouteMeasureViewModel,
    private val session: Session,
    private val navController: NavHostController,
    private val showResumeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResumeDialog.value = false
        // The id comes from the constructor, so each instance always resumes the same session.
        viewModel.resumeRecording(session.id)
        navController.navigate(Screen.Active.route)
    }
}
