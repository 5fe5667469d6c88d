/*
 * Prints a labelled integer to standard output as "msg = data".
 */
package unnamed;

public class Logger {
	public static void log(String msg, int data) {
		System.out.println(msg+" = "+data);
	}
}
