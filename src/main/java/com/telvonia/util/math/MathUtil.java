/*
 * Integer percentage of cur over total, computed in float and truncated. A zero total gives 0, and
 * 1 of 3 gives 33.
 */
package com.telvonia.util.math;

public class MathUtil {
	public static int percentComplete(long cur, long total) {
		return total == 0 ? 0 : (int) (((float) cur/(float)total) * 100.0f);
	}
}
