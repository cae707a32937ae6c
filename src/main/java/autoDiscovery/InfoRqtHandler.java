/*
 * Writes each debug message to standard output as one line.
 */
package autoDiscovery;

public class InfoRqtHandler {
	public static void logDebug(String sMsg) {
		System.out.println(sMsg);
	}
}
