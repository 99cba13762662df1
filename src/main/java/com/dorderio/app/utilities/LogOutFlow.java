/*
 * Declares six data-free constants, LOGIN_FAILURE through NO_CONSENT, in this order.
 */
package com.dorderio.app.utilities;

public enum LogOutFlow {
	LOGIN_FAILURE,
    ACTIVE,
    SILENT,
    RECOVER,
    BAN,
    NO_CONSENT
}
