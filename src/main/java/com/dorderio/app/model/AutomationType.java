/*
 * Names three scopes, template, collection and workspace, as plain constants.
 */
package com.dorderio.app.model;

public enum AutomationType {
    TEMPLATE,
    COLLECTION,
    WORKSPACE,

}
