package com.renvenor.routemeasure.data.location

import com.renvenor.routemeasure.data.model.LocationSample

/**
 * A stream of GPS fixes: start delivers each fix to onSample until stop.
 */
interface LocationSource {
    fun start(onSample: (LocationSample) -> Unit)

    fun stop()
}
