/*
 * Two ways a business is set up: agency or freelancer.
 */
package com.dorderio.app.model;

public enum BusinessSetup {
    AGENCY,
    FREELANCER,

}
