/*
 * Drives a Calculator through enter, xeq and test the way the keyboard and programmes do, and
 * checks the stack, registers, flags and display text after each step. Each test builds its
 * calculator from the "hp41" preferences with no database. The expected texts assume the
 * constructor's defaults: FIX 4, DEG, and a zeroed stack and registers.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the keys and the programmes rest on: stack lift, errors, register addresses, loop
 * counters, flags, display formats and the number functions.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	private SharedPreferences settings;
	private Calculator calc;

	@Before
	public void start() {
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("hp41", 0);
		// Calculator ignores its db argument, so null is passed.
		calc = new Calculator(settings, RuntimeEnvironment.getApplication(), null);
	}

	/**
	 * Keys in numbers, each after the previous one's ENTER, as the keyboard does.
	 */
	private void numbers(double... values) {
		for (int i = 0; i < values.length; i++) {
			// enter() pushes only while lift is enabled, so after the ENTER below the next value
			// overwrites the copy that ENTER left in X. For example, numbers(9, 8, 3, 4) leaves
			// X=4, Y=3, Z=8, T=9.
			calc.enter(false, true);
			calc.x = values[i];
			if (i + 1 < values.length) {
				calc.xeq("ENTER");
			}
		}
	}

	private String view(int register) {
		calc.xeq("VIEW", register);
		return calc.display();
	}

	@Test
	public void failedFunctionsShowAnErrorAndLeaveTheStack() {
		// 1/X gives infinity and LN and SQRT give NaN; FACT rejects fractions and DEC rejects the
		// digit 8. Each ends in an ArithmeticException with no message, which error() shows as the
		// ErrorMsg text.
		String[][] cases = { { "0", "1/X" }, { "-1", "LN" }, { "-4", "SQRT" }, { "2.5", "FACT" }, { "18", "DEC" } };
		for (String[] c : cases) {
			numbers(7, Double.parseDouble(c[0]));
			calc.xeq(c[1]);
			assertEquals(c[1], "DATA ERROR", calc.display());
			// one() checks the result before touching LASTX or X, so both stay as they were.
			assertEquals(c[1], Double.valueOf(c[0]), calc.x);
			assertEquals(c[1], Double.valueOf(7), calc.y);
		}
		// No function succeeded, so LASTX still holds its default 0.
		calc.xeq("LASTX");
		assertEquals(Double.valueOf(0), calc.x);
	}

	@Test
	public void twoNumberFunctionsDropTheStackAndSaveLastX() {
		numbers(9, 8, 3, 4);
		// 3 to the 4th is 81, and Y and Z then take 8 and 9 from Z and T.
		calc.xeq("Y\u2191X");
		assertEquals("81.0000", calc.display());
		assertEquals(Double.valueOf(8), calc.y);
		assertEquals(Double.valueOf(9), calc.z);
		calc.xeq("LASTX");
		assertEquals(Double.valueOf(4), calc.x);
		numbers(7, 3);
		calc.xeq("MOD");
		assertEquals(Double.valueOf(1), calc.x);
		numbers(50, 75);
		// (75 - 50) / 50 * 100 = 50; %CH replaces only X, so Y keeps 50.
		calc.xeq("%CH");
		assertEquals(Double.valueOf(50), calc.x);
		assertEquals(Double.valueOf(50), calc.y);
	}

	@Test
	public void stackRollsAndClears() {
		numbers(1, 2, 3, 4);
		// From X=4, Y=3, Z=2, T=1.
		calc.xeq("RDN");
		assertEquals("3.0 2.0 1.0 4.0", calc.x + " " + calc.y + " " + calc.z + " " + calc.t);
		calc.xeq("R\u2191");
		calc.xeq("R\u2191");
		assertEquals("1.0 4.0 3.0 2.0", calc.x + " " + calc.y + " " + calc.z + " " + calc.t);
		calc.xeq("CLST");
		assertEquals("0.0 0.0 0.0 0.0", calc.x + " " + calc.y + " " + calc.z + " " + calc.t);
	}

	@Test
	public void registersTakeStackLettersAndIndirectAddresses() {
		numbers(5, 3);
		// Y holds 5, so X (3) goes to R05.
		calc.xeq("STO", null, true, "Y");
		assertEquals("3.0000", view(5));
		// Z is still 0, and RCL lifts it into X, so the ST+ below adds 0.
		calc.xeq("RCL", null, false, "Z");
		assertEquals(Double.valueOf(0), calc.x);
		calc.xeq("ST+", 5);
		calc.x = 2.0;
		calc.xeq("ST*", 5);
		assertEquals("6.0000", view(5));
		calc.xeq("X<>", 5);
		assertEquals(Double.valueOf(6), calc.x);
		assertEquals("2.0000", view(5));
		calc.x = 0.0;
		// 2 / 0 is infinite, so ok() throws and R05 keeps 2.
		calc.xeq("ST/", 5);
		assertEquals("DATA ERROR", calc.display());
		assertEquals("2.0000", view(5));
		calc.x = 100.0;
		calc.xeq("STO", 1);
		// R01 holds 100, which is past R99.
		calc.xeq("RCL", 1, true, null);
		assertEquals("NONEXISTENT", calc.display());
		calc.alpha = "ABCDEFGH";
		calc.xeq("ASTO", 2);
		assertEquals("ABCDEF", view(2));
		calc.xeq("RCL", 2);
		// RCL needs a number; ARCL instead appends the register's display text to the full ALPHA.
		assertEquals("ALPHA DATA", calc.display());
		calc.xeq("ARCL", 5);
		assertEquals("ABCDEFGH2.0000", calc.alpha);
		calc.xeq("CLRG");
		assertEquals("0.0000", view(5));
	}

	@Test
	public void isgAndDseStepTheControlNumber() {
		// iiiii 0, fff 2, cc 2: the counter goes to 2, and 2 <= 2 still holds.
		calc.x = 0.00202;
		calc.xeq("STO", 1);
		assertTrue(calc.test("ISG", 1));
		calc.x = 1.0;
		// Going indirect through X=1 reaches R01 again: the counter goes to 4, and 4 > 2 ends the
		// loop while the fraction .00202 is kept.
		assertFalse(calc.test("ISG", 0, true, "X"));
		calc.xeq("RCL", 1);
		assertEquals(Double.valueOf(4.00202), calc.x);
		// cc 00 counts as 1 and fff is 1: 2 > 1 continues, then 1 > 1 stops.
		calc.x = 3.001;
		assertTrue(calc.test("DSE", 0, false, "X"));
		assertEquals(Double.valueOf(2.001), calc.x);
		assertFalse(calc.test("DSE", 0, false, "X"));
		// The integer part -1 steps by 2 to 1, and the fraction takes the sign of the new counter;
		// 1 <= 0 fails.
		calc.x = -1.00002;
		assertFalse(calc.test("ISG", 0, false, "X"));
		assertEquals(Double.valueOf(1.00002), calc.x);
	}

	@Test
	public void flagsAreSetTestedAndCleared() {
		calc.xeq("SF", 5, false, null);
		assertTrue(calc.test("FS?", 5));
		// FC?C reports the state the flag had before clearing it.
		assertFalse(calc.test("FC?C", 5));
		assertTrue(calc.test("FC?C", 5));
		calc.x = 7.0;
		calc.xeq("SF", 0, true, "X");
		assertFalse(calc.test("FC?", 7));
		calc.xeq("CF", 7, false, null);
		assertFalse(calc.test("FS?", 7));
		calc.xeq("SF", 56, false, null);
		assertEquals("NONEXISTENT", calc.display());
	}

	@Test
	public void comparisonsOfXWithZeroAndY() {
		// Leaves X=3 and Y=2.
		numbers(2, 3);
		assertTrue(calc.test("X>Y?"));
		assertFalse(calc.test("X<=Y?"));
		assertTrue(calc.test("X\u2260Y?"));
		assertTrue(calc.test("X>0?"));
		assertFalse(calc.test("X<=0?"));
	}

	@Test
	public void displayFormatsAndRounding() {
		calc.x = 12345.678;
		calc.xeq("SCI", 3);
		// Four significant digits give 12350, shown as 1.235 with exponent 4.
		assertEquals("1.235 04", calc.display());
		calc.xeq("ENG", 2);
		// Three significant digits give 12300; ENG lowers the exponent 4 to 3, moving one digit
		// before the point and leaving one decimal.
		assertEquals("12.3 03", calc.display());
		calc.x = 0.000123;
		// The exponent -4 drops to -6, so no decimals are left.
		assertEquals("123 -06", calc.display());
		calc.xeq("FIX", 4);
		calc.x = 2e12;
		assertEquals("2.0000 12", calc.display());
		calc.x = 2.675;
		calc.xeq("FIX", 2);
		// BigDecimal.valueOf takes 2.675 from its decimal text, so HALF_UP gives 2.68 even though
		// the binary double lies just below 2.675.
		calc.xeq("RND");
		assertEquals(Double.valueOf(2.68), calc.x);
		calc.xeq("FIX", 10);
		assertEquals("DATA ERROR", calc.display());
	}

	@Test
	public void anglesAndCoordinates() {
		calc.x = 0.0;
		calc.xeq("GRAD");
		calc.xeq("ACOS");
		assertEquals("100.0000", calc.display());
		calc.xeq("RAD");
		calc.x = Math.PI / 2;
		calc.xeq("SIN");
		assertEquals("1.0000", calc.display());
		calc.xeq("DEG");
		numbers(4, 3);
		// With X=3 and Y=4, X gets the radius 5 and Y gets atan2(4, 3) in degrees; P-R turns them
		// back.
		calc.xeq("R-P");
		assertEquals("5.0000 53.1301", calc.display() + " " + String.format("%.4f", calc.y));
		calc.xeq("P-R");
		assertEquals("3.0000 4.0000", calc.display() + " " + String.format("%.4f", calc.y));
	}

	@Test
	public void timesAndOctalNumbers() {
		// OCT reads its octal digits "10" as decimal, and DEC reads "10" as octal.
		String[][] cases = { { "1.5", "HMS", "1.3000" }, { "1.3", "HR", "1.5000" }, { "-1.3", "HR", "-1.5000" },
				{ "8", "OCT", "10.0000" }, { "10", "DEC", "8.0000" } };
		for (String[] c : cases) {
			calc.x = Double.valueOf(c[0]);
			calc.xeq(c[1]);
			assertEquals(c[1], c[2], calc.display());
		}
		numbers(1.3, 0.45);
		// 1.5 h + 0.75 h = 2.25 h, which is 2 h 15 min.
		calc.xeq("HMS+");
		assertEquals("2.1500", calc.display());
		numbers(1, 0.3);
		calc.xeq("HMS-");
		assertEquals("0.3000", calc.display());
		// A negative H.MMSS keeps its sign in decimal hours
		assertEquals(-1.5, new HmsUtils(-1.3, true).getdHour(), 1e-9);
	}

	@Test
	public void statisticsKeepTheirSums() {
		numbers(1, 2);
		// Σ+ disables stack lift, so the next keyed number replaces the count n that it left in X.
		calc.xeq("\u03A3+");
		numbers(3, 4);
		calc.xeq("\u03A3+");
		numbers(5, 9);
		calc.xeq("\u03A3+");
		assertEquals(Double.valueOf(3), calc.x);
		numbers(5, 9);
		// Removing (9, 5) leaves the pairs (2, 1) and (4, 3), so MEAN shows x 3 above y 2.
		calc.xeq("\u03A3-");
		calc.xeq("MEAN");
		assertEquals("3.0000 2.0000", calc.display() + " " + String.format("%.4f", calc.y));
		calc.xeq("SDEV");
		assertEquals("1.4142 1.4142", calc.display() + " " + String.format("%.4f", calc.y));
		calc.xeq("CL\u03A3");
		calc.xeq("MEAN");
		// n is 0 after CLΣ, so 0/0 gives NaN, which ok() rejects.
		assertEquals("DATA ERROR", calc.display());
	}

	@Test
	public void missingFunctionsSaySo() {
		calc.xeq("ADV");
		assertEquals("NOT IMPLEMENTED", calc.display());
		calc.xeq("SIZE", 10);
		assertEquals("NOT IMPLEMENTED", calc.display());
	}

	@Test
	public void stateIsSavedAndRead() {
		numbers(1, 2);
		calc.alpha = "ABC";
		calc.xeq("ASTO", 3);
		calc.xeq("SF", 9, false, null);
		calc.xeq("SCI", 2);
		calc.xeq("RAD");
		// close() writes text registers with a leading quote, so the new calculator reads R03 back
		// as text.
		calc.close(settings.edit());
		calc = new Calculator(settings, RuntimeEnvironment.getApplication(), null);
		assertEquals("2.00 00 1.0 ABC RAD", calc.display() + " " + calc.y + " " + calc.alpha + " " + calc.angle);
		assertEquals("ABC", view(3));
		assertTrue(calc.test("FS?", 9));
	}
}
