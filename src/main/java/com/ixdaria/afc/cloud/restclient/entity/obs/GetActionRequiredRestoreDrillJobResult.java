/*
 * Declares an empty result type with no fields or methods.
 */
package com.ixdaria.afc.cloud.restclient.entity.obs;

public class GetActionRequiredRestoreDrillJobResult {
}
