/*
 * Declares five data-free constants named for the HTTP request methods.
 */
package com.dorderio.app.network;

public enum MethodType {
	POST, PUT, PATCH, GET, DELETE
}
