/*
 * Checks the intro exercises. The console programs are run through run(), which swaps System.in
 * and System.out for in-memory streams, and the lines they print are matched. Median,
 * GreatestCommonDivisor and LargeNumber are called directly with worked values.
 */
package com.welmedex.itt.javacourse.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmedex.itt.javacourse.intro.array.RunArrayFunction;
import com.welmedex.itt.javacourse.intro.arrayreverse.RunReverse;
import com.welmedex.itt.javacourse.intro.arraysmedian.Median;
import com.welmedex.itt.javacourse.intro.arraysmedian.RunSearchMedian;
import com.welmedex.itt.javacourse.intro.gcd.GreatestCommonDivisor;
import com.welmedex.itt.javacourse.intro.sumlargenumbers.LargeNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IntroTest {

	/** Runs a program with the given console input and returns what it printed. */
	private static String run(Runnable program, String input) {
		// The real streams are kept so the finally block restores them even when the program
		// throws, and later tests see the real console again.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(printed, true));
			program.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// input.getBytes and toString both use the default charset, so the text passes through
		// unchanged.
		return printed.toString();
	}

	@Test
	public void arrayFunctionPrintsElementsMinimumAndSum() {
		// The input is a count of 3, then 2.5, -1 and 4. The minimum prints as -1.0 because the
		// elements are floats, and the sum is 2.5 - 1 + 4 = 5.5. "elemets" is matched as the
		// program prints it.
		String printed = run(() -> RunArrayFunction.main(null), "3\n2.5\n-1\n4\n");
		assertTrue(printed, printed.contains("Array elemets are 2.5 -1.0 4.0\n"));
		assertTrue(printed, printed.contains("Minimal element is -1.0\n"));
		assertTrue(printed, printed.contains("Sum is 5.5\n"));
	}

	@Test
	public void reversePrintsTheArrayBeforeAndAfter() {
		String printed = run(() -> RunReverse.main(null), "3\n1\n2\n3\n");
		assertTrue(printed, printed.contains("Array elemets are 1.0 2.0 3.0\n"));
		assertTrue(printed, printed.contains("looks like 3.0 2.0 1.0\n"));
	}

	@Test
	public void medianIsFoundInTheArrayAsRead() {
		// The count is 5 and the elements are 9 1 7 3 5, which sort to 1 3 5 7 9. Index (5-1)/2 =
		// 2 gives 5, which sits at index 4 in the array as read.
		String printed = run(() -> RunSearchMedian.main(null), "5\n9\n1\n7\n3\n5\n");
		assertTrue(printed, printed.contains("Median is element 5 (with index 4)"));
		// an even count takes the lower of the two middle elements
		assertEquals(3, new Median().findMedian(new int[] { 4, 1, 3, 2 }));
	}

	@Test
	public void greatestCommonDivisor() {
		assertEquals(6, new GreatestCommonDivisor().greatestCommonDivisorCalculation(12, 18));
	}

	@Test
	public void largeNumbersAreSummedDigitByDigit() {
		LargeNumber number = new LargeNumber();
		assertEquals("579", number.summingLargeNumbers("123", "456"));
		// unequal lengths either way, and a carry into a new first digit
		assertEquals("102", number.summingLargeNumbers("7", "95"));
		// Twenty nines exceed Long.MAX_VALUE's 19 digits, so the result proves the digits are
		// summed as text. The carry from 99999999999999999999 + 1 runs through every digit into a
		// new leading 1.
		assertEquals("100000000000000000000", number.summingLargeNumbers("99999999999999999999", "1"));
	}
}
