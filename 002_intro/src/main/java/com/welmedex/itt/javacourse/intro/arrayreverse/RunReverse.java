/*
 * Prints a float array from Array, reverses it with ReverseArray and prints the same array again.
 */
package com.welmedex.itt.javacourse.intro.arrayreverse;

import com.welmedex.itt.javacourse.intro.array.Array;

public class RunReverse {

	/**
	 * Execute.
	 *
	 * @param args
	 *            is input parameter
	 */
	public static void main(String[] args) {
		ReverseArray arrayReverseFunction = new ReverseArray();

		Array arrayPrintFunction = new Array();
		float[] inputArray = arrayPrintFunction.readArrayFromConsolFloat();
		String inputElements = arrayPrintFunction.print(inputArray);
		System.out.println("Array elemets are " + inputElements);
		// The return value is dropped, so the second print shows the reversal only if this call
		// changes inputArray itself.
		arrayReverseFunction.reverseElemntsInArray(inputArray);
		String reversElements = arrayPrintFunction.print(inputArray);
		System.out.println("Exchanged elements of the array looks like "
				+ reversElements);
	}
}
