/*
 * Three business stages, from not yet launched to established.
 */
package com.dorderio.app.model;

public enum BusinessAge {
    NOT_LAUNCHED,
    NEW,
    ESTABLISHED,

}
