/*
 * An IOException subtype for a full disk, carrying only a message.
 */
package com.ixdaria.afc.io;

import java.io.IOException;

public class DiskFullException extends IOException {
	public DiskFullException(String sMessage) {
		super(sMessage);
	}
}
