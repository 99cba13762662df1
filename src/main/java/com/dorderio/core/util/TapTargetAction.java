package com.dorderio.core.util;

/**
 * Ways a tap-target prompt can end or be interacted with, from clicks to cancellation or
 * dismissal.
 */
public enum TapTargetAction {
	CLICK,
	LONG_CLICK,
	OUTER_CIRCLE_CLICK,
	CANCEL,
	DISMISSED
}
