/*
 * Holds compile-time debug switches, all set to false.
 */
package com.ixdaria.mbs.service;

public interface Constant {
	public static final boolean DEBUG_RESTSERVICE = false;

	public static final boolean APPLE_DEBUG = false;

	public static final boolean TEST_DEBUG = false;
}
