/*
 * Runs one Array instance over a float array it supplies and prints the elements, then the
 * smallest element, then the sum.
 */
package com.welmedex.itt.javacourse.intro.array;

public class RunArrayFunction {

	/**
	 * Execute.
	 *
	 * @param args
	 *            is input parameter
	 */
	public static void main(String[] args) {
		Array arrayFunction = new Array();
		float[] array = arrayFunction.readArrayFromConsolFloat();
		System.out.println("Array elemets are "
				+ arrayFunction.print(array));
		System.out.println("Minimal element is "
				+ arrayFunction.getMinElement(array));
		System.out.println("Sum is " + arrayFunction.sum(array));
	}

}
