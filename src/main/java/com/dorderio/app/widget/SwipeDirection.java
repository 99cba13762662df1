/*
 * Declares four data-free constants: BOTH, LEFT, RIGHT and NONE.
 */
package com.dorderio.app.widget;

public enum SwipeDirection {
    BOTH,
    LEFT,
    RIGHT,
    NONE
}
