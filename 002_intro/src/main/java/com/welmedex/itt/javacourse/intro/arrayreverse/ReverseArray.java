package com.welmedex.itt.javacourse.intro.arrayreverse;

/**
 * Reverses the order of the elements of an array.
 */
public class ReverseArray {

	/**
	 * Reverses the given array in place.
	 *
	 * @param array
	 *            is input array
	 * @return the same array, reversed
	 */
	public float[] reverseElemntsInArray(float[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			float buffer = array[i];
			array[i] = array[j];
			array[j] = buffer;
		}
		return array;
	}
}
