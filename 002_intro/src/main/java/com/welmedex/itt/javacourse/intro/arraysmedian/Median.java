package com.welmedex.itt.javacourse.intro.arraysmedian;

import java.util.Arrays;

/**
 * Finds the median element of an array.
 */
public class Median {

	/**
	 * The median is the element that would stand in the middle of the sorted array, for an even
	 * count the lower of the two middle ones. The array itself is not reordered.
	 *
	 * @param array
	 *            is input array
	 * @return the index of the median element in the given array
	 */
	public int findMedian(int[] array) {
		int[] sorted = array.clone();
		Arrays.sort(sorted);
		int median = sorted[(sorted.length - 1) / 2];
		int index = 0;
		while (array[index] != median) {
			index++;
		}
		return index;
	}
}
