/*
 * Gets an int array from Array, asks Median for the position of its median, and prints the element
 * at that position along with the index itself.
 */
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
		Array arrayFunction = new Array();
		int[] array = arrayFunction.readArrayFromConsole();

		Median median = new Median();
		int indexOfArrayMedian = median.findMedian(array);
		System.out.println("Median is element " + array[indexOfArrayMedian]
				+ " (with index " + indexOfArrayMedian + ")");
	}

}
