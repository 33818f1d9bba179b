/*
 * coalesce returns a unless it is null; isEmptyOrNull treats null the same as empty.
 */
package net.taldatec.util;

public class Utils {

	public static <T> T coalesce(T a, T b) {
		return a != null ? a : b;
	}

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.isEmpty();
	}
}
