package com.dorderio.app.widget

import java.util.Random

/** Shared values of the circle layouts (the format circles of the setup). */
object CircleDefaults {
    /** Picks angles and candidates when circles are placed. */
    val random = Random()

    /** Size of a circle's selection ring relative to its radius: the ring spans the whole circle. */
    const val selectorScale = 2.0
}
