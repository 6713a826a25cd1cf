/*
 * Finds the index of the least int in an array: {5, 2, 2} gives 1, and an empty array gives 0.
 */
package ssyx.MiShang.util;

public final class Mathes {
	
	private Mathes() {}
	
	// Index of the smallest value; the lowest index wins a tie
	public static int getMin(int[] values) {
		int index = 0;
		for (int i = 1; i < values.length; i++) {
			if (values[i] < values[index]) {
				index = i;
			}
		}
		return index;
	}
}
