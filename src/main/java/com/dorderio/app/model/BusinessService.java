/*
 * Four service kinds, with OTHER_SERVICE as the catch-all.
 */
package com.dorderio.app.model;

public enum BusinessService {
    DESIGN,
    MARKETING,
    BRANDING,
    OTHER_SERVICE,

}
