package com.welmedex.itt.javacourse.intro.sumlargenumbers;

/**
 * Adds non-negative whole numbers held as decimal digit strings of any length.
 */
public class LargeNumber {

	/**
	 * Will calculate the sum of two input number.
	 *
	 * @param firstNum
	 *            is first input number
	 * @param secondNum
	 *            is second input number
	 * @return the sum of two input number
	 *
	 */
	public String summingLargeNumbers(final String firstNum,
			final String secondNum) {

		String result = "";
		String storedFirstNum = firstNum;
		String storedSecondNum = secondNum;
		// pad the shorter number with leading zeros so both have equal length
		if (storedFirstNum.length() < storedSecondNum.length()) {
			// For example, "7" plus "95" becomes "07" plus "95".
			while (storedFirstNum.length() != storedSecondNum.length()) {
				storedFirstNum = "0" + storedFirstNum;
			}
		} else if (storedFirstNum.length() > storedSecondNum.length()) {
			while (storedFirstNum.length() != storedSecondNum.length()) {
				storedSecondNum = "0" + storedSecondNum;
			}
		}

		int transfer = 0;
		int length = storedFirstNum.length();
		// Works from the last digit to the first. For example, 95 + 07 gives 2 carry 1, then 0
		// carry 1, so the result is "102".
		for (int i = length - 1; i > -1; i--) {
			/**
			 * the digit characters '0' ... '9' have the ASCII codes 48 ... 57,
			 * so subtracting 48 gives the actual digit value
			 */
			int oneNum = storedFirstNum.charAt(i) - 48;
			int twoNum = storedSecondNum.charAt(i) - 48;
			int buffer = oneNum + twoNum + transfer;
			if (buffer > 9) {
				// The carry is at most 1, because 9 + 9 + 1 = 19.
				transfer = buffer / 10;
				buffer = buffer % 10;
			} else {
				transfer = 0;
			}
			result = "" + buffer + result;
		}
		// A carry left after the first digit adds one leading digit to the result.
		if (transfer > 0) {
			result = "" + transfer + result;
		}

		return result;
	}
}
