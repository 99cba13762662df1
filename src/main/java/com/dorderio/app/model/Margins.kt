/*
 * Holds four edge margins plus a unit, defaulting to "px". equals compares all five fields, while
 * toString prints only the four numbers.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName
import java.io.Serializable

data class Margins(
    @KeepName
    val left: Double,
    @KeepName
    val top: Double,
    @KeepName
    val right: Double,
    @KeepName
    val bottom: Double,
    @KeepName
    val unit: String = "px"
) : Serializable {
    override fun equals(other: Any?): Boolean = other is Margins &&
        left == other.left &&
        top == other.top &&
        right == other.right &&
        bottom == other.bottom &&
        unit == other.unit

    /**
     * Hashes the toString text plus the unit, for example "1.0 2.0 3.0 4.0 px", covering the same
     * fields as equals.
     */
    override fun hashCode() = "$this $unit".hashCode()

    override fun toString() = "$left $top $right $bottom"
}
