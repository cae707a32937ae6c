/*
 * Joins sPath to the base directory, makes both canonical and throws AccessDeniedException, tagged
 * with the caller, when the result falls outside the base.
 */
package com.ixdaria.mbs;

import java.io.File;
import java.io.IOException;

public class SecurityUtil {
	public static void checkPathAccessibility(String sBaseDir, String sPath, String sCaller) throws IOException {
		File fBase = new File(sBaseDir).getCanonicalFile();

		File fTarget = new File(sBaseDir + File.separator + sPath).getCanonicalFile();

		// Path.startsWith compares whole name elements, so a base of /data does not admit
		// /database.
		if (!fTarget.toPath().startsWith(fBase.toPath()))
			throw new AccessDeniedException("[" + sCaller + "] Access denied: " + sPath);
	}

	public static class AccessDeniedException extends IOException {
		public AccessDeniedException(String sMessage) {
			super(sMessage);
		}
	}
}
