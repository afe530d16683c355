/*
 * Runs OrderExpression.main with System.err captured, and calls parse and calculate directly, to
 * check operator precedence, left-to-right evaluation, parentheses, the variables s and n, and
 * error messages with offsets.
 */
package net.dalvebex.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OrderExpressionTest {
	/**
	 * Restores System.err in finally so a failing run leaves the stream as it was.
	 */
	static String main(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setErr(new PrintStream(output, true));
		try {
			OrderExpression.main(args);
		}
		finally {
			System.setErr(err);
		}
		return output.toString();
	}

	@Test
	public void printsTheParsedExpressionAndItsValue() {
		// With n = 3, 2*n-1 gives 2*3-1 = 5, so the second argument supplies n.
		String output = main("1", "3", "2*n-1");
		assertTrue(output, output.contains("parse = ((2*n)-1), result = 5"));
		output = main("4", "3", "n+s", "s*2");
		assertTrue(output, output.contains("result = 11"));
	}

	@Test
	public void bindsMultiplicationBeforeAdditionAndLeftToRight() throws Exception {
		assertEquals(7, OrderExpression.parse("1+2*3").calculate(0, 0));
		assertEquals(9, OrderExpression.parse("(1 + 2) * 3").calculate(0, 0));
		assertEquals(9, OrderExpression.parse("( 1 + 2 ) * 3").calculate(0, 0));
		// Left to right gives (10-4)-3 = 3 and (12/3)/2 = 2; grouping from the right would give 9
		// and 8.
		assertEquals(3, OrderExpression.parse("10-4-3").calculate(0, 0));
		assertEquals(2, OrderExpression.parse("12/3/2").calculate(0, 0));
		// calculate takes s first and n second: 7 % 3 = 1.
		assertEquals(1, OrderExpression.parse("s%n").calculate(7, 3));
		// Integer division gives 11 / 2 = 5, and adding the constant 4 gives 9.
		assertEquals(9, OrderExpression.parse("n/2").add(OrderExpression.constant(4)).calculate(0, 11));
	}

	@Test
	public void reportsBadExpressionsWithTheirOffset() {
		String[][] cases = {
			{ "2*", "Expected an operand at offset 3" },
			{ "2)", "Unexpected ) at offset 1" },
			{ "2 x", "Expected an operator at offset 3" },
		};
		for (int i = 0; i < cases.length; i++) {
			try {
				OrderExpression.parse(cases[i][0]);
				fail(cases[i][0]);
			}
			catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
			}
		}
		assertTrue(main("1", "1", "n+").contains("Expected an operand at offset 3"));
	}
}
