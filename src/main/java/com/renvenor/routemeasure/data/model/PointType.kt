/*
 * Names three kinds of point: start, mark and finish.
 */
package com.renvenor.routemeasure.data.model

enum class PointType {
    START,
    MARK,
    FINISH
}
