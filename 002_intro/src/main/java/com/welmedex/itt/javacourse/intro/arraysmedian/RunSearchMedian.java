package com.welmedex.itt.javacourse.intro.arraysmedian;

import com.welmedex.itt.javacourse.intro.array.Array;

public class RunSearchMedian {

	/**
	 * Execute.
	 *
	 * @param args
	 *            is input parameter
	 */
	public static void main(String[] args) {
		Array ar = new Array();
		int[] array = ar.readArrayFromConsole();

		Median center = new Median();
		// findMedian gives a position, not a value, and this position indexes array below.
		int indexOfArrayMedian = center.findMedian(array);
		System.out.println("Median is element " + array[indexOfArrayMedian]
				+ " (with index " + indexOfArrayMedian + ")");
	}

}
