/*
 * Checks that ReverseArray returns a four-element float array in reverse order.
 */
package com.welmedex.itt.javacourse.intro.arrayreverse;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class ReverseArrayTest {

	ReverseArray transformationArray = new ReverseArray();

	/**
	 * test the reverse transformation.
	 */
	@Test
	public void testReverseElemntsInArray() {
		float[] testInputArray = { 1, 2, 3, 4 };
		float[] testResultArray = { 4, 3, 2, 1 };
		// Arrays.equals compares element by element, so {1, 2, 3, 4} must come back exactly as {4,
		// 3, 2, 1}.
		boolean arrayEquals = Arrays.equals(transformationArray
				.reverseElemntsInArray(testInputArray), testResultArray);
		Assert.assertTrue(arrayEquals);

	}
}
