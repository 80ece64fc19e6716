package com.welmedex.itt.javacourse.intro.array;

import java.util.Scanner;

/**
 * Reads arrays from the console and computes simple functions of their elements.
 */
public class Array {

	/**
	 * Reads the number of elements and then each element from the console.
	 *
	 * @return the array of float elements
	 */
	public float[] readArrayFromConsolFloat() {
		Scanner scanner = new Scanner(System.in);
		float[] array = new float[readLength(scanner)];
		for (int i = 0; i < array.length; i++) {
			System.out.print("Enter element " + i + ": ");
			array[i] = scanner.nextFloat();
		}
		return array;
	}

	/**
	 * Reads the number of elements and then each element from the console.
	 *
	 * @return the array of int elements
	 */
	public int[] readArrayFromConsole() {
		Scanner scanner = new Scanner(System.in);
		int[] array = new int[readLength(scanner)];
		for (int i = 0; i < array.length; i++) {
			System.out.print("Enter element " + i + ": ");
			array[i] = scanner.nextInt();
		}
		return array;
	}

	private int readLength(Scanner scanner) {
		System.out.print("Enter the number of elements: ");
		return scanner.nextInt();
	}

	/**
	 * @param array
	 *            is input array
	 * @return the elements on one line, separated by spaces
	 */
	public String print(float[] array) {
		StringBuilder elements = new StringBuilder();
		for (float element : array) {
			elements.append(element).append(' ');
		}
		return elements.toString().trim();
	}

	/**
	 * @param array
	 *            is input array
	 * @return the smallest element
	 */
	public float getMinElement(float[] array) {
		float min = array[0];
		for (float element : array) {
			min = Math.min(min, element);
		}
		return min;
	}

	/**
	 * @param array
	 *            is input array
	 * @return the sum of the elements
	 */
	public float sum(float[] array) {
		float sum = 0;
		for (float element : array) {
			sum += element;
		}
		return sum;
	}
}
