/*
 * Dialog callback that hides the resume prompt and then asks the view model to discard the
 * captured unfinished session by its id.
 */
package com.renvenor.routemeasure

import androidx.compose.runtime.MutableState
import com.renvenor.routemeasure.data.model.Session
import com.renvenor.routemeasure.viewmodel.RouteMeasureViewModel

class RouteMeasureDiscardAction(
    private val viewModel: RouteMeasureViewModel,
    private val session: Session,
    private val showResumeDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showResumeDialog.value = false
        viewModel.discardUnfinishedSession(session.id)
    }
}
