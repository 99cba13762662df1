/*
 * Five job roles as plain constants with no fields.
 */
package com.dorderio.app.model;

public enum BusinessRole {
    MARKETING,
    DESIGN,
    FOUNDER_CEO,
    PROJECT_MANAGER,
    ACCOUNT_MANAGER,

}
