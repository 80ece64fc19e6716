package com.welmedex.itt.javacourse.intro.gcd;

/**
 * Computes the GCD by repeated subtraction, for example 12 and 18 give 6.
 */
public class GreatestCommonDivisor {

	/**
	 * Will calculate GCD for two numbers.
	 *
	 * @param firstNumber
	 *            and is input first number
	 * @param secondNumber
	 *            and is input second number
	 * @return Greatest common divisor
	 *
	 */
	public int greatestCommonDivisorCalculation(final int firstNumber,
			final int secondNumber) {

		int storedFirstNumber = firstNumber;
		int storedSecondNumber = secondNumber;

		// Ends only when both numbers are positive or equal to begin with.
		while (storedFirstNumber != storedSecondNumber) {
			if (storedFirstNumber > storedSecondNumber) {
				storedFirstNumber = storedFirstNumber - storedSecondNumber;
			} else {
				storedSecondNumber = storedSecondNumber - storedFirstNumber;
			}
		}
		return storedFirstNumber;

	}
}
