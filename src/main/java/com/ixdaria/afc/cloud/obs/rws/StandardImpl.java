/*
 * Declares an empty abstract base type with no members.
 */
package com.ixdaria.afc.cloud.obs.rws;

public abstract class StandardImpl {
}
