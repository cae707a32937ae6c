/*
 * Renders a throwable and its stack frames as text, one tab-indented "at" line per frame.
 */
package com.ixdaria.afc;

public class PrintoutDebug {
	public static String getStackMessages(Throwable t, boolean bWithCause) {
		StringBuilder sbMessage = new StringBuilder();

		// Without bWithCause the step yields null, so only t itself is printed; a null t gives an
		// empty string.
		for (Throwable tCurrent = t; tCurrent != null; tCurrent = bWithCause ? tCurrent.getCause() : null) {
			sbMessage.append(tCurrent).append("\n");

			for (StackTraceElement stackTrace : tCurrent.getStackTrace())
				sbMessage.append("\tat ").append(stackTrace).append("\n");
		}

		return sbMessage.toString();
	}
}
