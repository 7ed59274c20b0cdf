package dk.raldetor.hp41;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Locale;

/**
 * The engine behind the keys, the programmes and the debugger: the stack X, Y, Z, T and LASTX with
 * stack lift, the data registers R00 to R99 (a Double, or a String after ASTO), flags 00 to 55, the
 * ALPHA register and the display and angle modes. A function that can't act on its input leaves
 * the stack as it was and shows an error message in the display instead of X.
 */
public class Calculator {
	public Double x, y, z, t;
	public String alpha;
	public boolean alphamode, showcmd;
	public String currentPrg;
	/**
	 * DEG, RAD or GRAD, shown by the angle annunciator.
	 */
	public String angle;

	private Double lastx;
	private Object[] regs = new Object[100];
	private long flags;
	private String format;
	private int digits;
	private boolean lift = true;
	/**
	 * Shown instead of X (AVIEW, VIEW, errors) until the next function or number.
	 */
	private String message;
	private Context cont;

	/**
	 * Reads the state saved by close(). db is not used: DebugEditProgramme hands in one it has
	 * closed.
	 */
	public Calculator(SharedPreferences settings, Context cont, SQLiteDatabase db) {
		this.cont = cont;
		x = Double.valueOf(settings.getString("x", "0.0"));
		y = Double.valueOf(settings.getString("y", "0.0"));
		z = Double.valueOf(settings.getString("z", "0.0"));
		t = Double.valueOf(settings.getString("t", "0.0"));
		lastx = Double.valueOf(settings.getString("lastx", "0.0"));
		alpha = settings.getString("alpha", "");
		alphamode = settings.getBoolean("alphamode", false);
		currentPrg = settings.getString("currentPrg", null);
		flags = settings.getLong("flags", 0);
		format = settings.getString("format", "FIX");
		digits = settings.getInt("digits", 4);
		angle = settings.getString("angle", "DEG");
		// A register holding text is saved with a leading quote.
		for (int i = 0; i < regs.length; i++) {
			String reg = settings.getString("R" + i, "0.0");
			regs[i] = reg.startsWith("\"") ? reg.substring(1) : Double.valueOf(reg);
		}
		showcmd = Prefs.getShowCmd(cont);
	}

	public void close(SharedPreferences.Editor editor) {
		editor.putString("x", x.toString()).putString("y", y.toString()).putString("z", z.toString())
				.putString("t", t.toString()).putString("lastx", lastx.toString());
		editor.putString("alpha", alpha).putBoolean("alphamode", alphamode).putString("currentPrg", currentPrg);
		editor.putLong("flags", flags).putString("format", format).putInt("digits", digits).putString("angle", angle);
		for (int i = 0; i < regs.length; i++) {
			editor.putString("R" + i, (regs[i] instanceof String ? "\"" : "") + regs[i]);
		}
		editor.commit();
	}

	/**
	 * X as the display shows it in the current format, or the message shown instead.
	 */
	public String display() {
		return message != null ? message : format(x);
	}

	/**
	 * Makes room in X for a new number: the stack is pushed when push is set, unless the last
	 * function was ENTER or CLX, after which the number replaces X. A programme's number
	 * (fromProgramme) follows the same rule as a keyed one. Stack lift is enabled afterwards.
	 */
	public void enter(boolean fromProgramme, boolean push) {
		message = null;
		if (push && lift) {
			push();
		}
		lift = true;
	}

	public void xeq(String cmd) {
		message = null;
		double a = x, b = y;
		boolean enableLift = true;
		try {
			switch (cmd) {
			case "+": two(b + a); break;
			case "-": two(b - a); break;
			case "*": two(b * a); break;
			case "/": two(b / a); break;
			case "Y\u2191X": two(Math.pow(b, a)); break;
			case "MOD": two(a == 0 ? b : b - a * Math.floor(b / a)); break;
			case "HMS+": two(hms(hr(b) + hr(a))); break;
			case "HMS-": two(hms(hr(b) - hr(a))); break;
			case "%": one(b * a / 100); break;
			case "%CH": one((a - b) / b * 100); break;
			case "1/X": one(1 / a); break;
			case "10\u2191X": one(Math.pow(10, a)); break;
			case "E\u2191X": one(Math.exp(a)); break;
			case "E\u2191X-1": one(Math.expm1(a)); break;
			case "LN": one(Math.log(a)); break;
			case "LN1+X": one(Math.log1p(a)); break;
			case "LOG": one(Math.log10(a)); break;
			case "SQRT": one(Math.sqrt(a)); break;
			case "X\u21912": one(a * a); break;
			case "ABS": one(Math.abs(a)); break;
			case "FRC": one(a % 1); break;
			case "INT": one(a - a % 1); break;
			case "SIGN": one(a < 0 ? -1 : 1); break;
			case "RND": one(round(a)); break;
			case "FACT": one(fact(a)); break;
			case "SIN": one(Math.sin(toRad(a))); break;
			case "COS": one(Math.cos(toRad(a))); break;
			case "TAN": one(Math.tan(toRad(a))); break;
			case "ASIN": one(fromRad(Math.asin(a))); break;
			case "ACOS": one(fromRad(Math.acos(a))); break;
			case "ATAN": one(fromRad(Math.atan(a))); break;
			case "D-R": one(Math.toRadians(a)); break;
			case "R-D": one(Math.toDegrees(a)); break;
			case "HMS": one(hms(a)); break;
			case "HR": one(hr(a)); break;
			case "OCT": one(base(a, 8, 10)); break;
			case "DEC": one(base(a, 10, 8)); break;
			case "P-R":
				y = a * Math.sin(toRad(b));
				one(a * Math.cos(toRad(b)));
				break;
			case "R-P":
				y = fromRad(Math.atan2(b, a));
				one(Math.hypot(a, b));
				break;
			case "CHS": x = -a; break;
			case "ENTER":
				push();
				enableLift = false;
				break;
			case "CLX":
			case "BCK":
				x = 0.0;
				enableLift = false;
				break;
			case "X<>Y": x = b; y = a; break;
			case "RDN": x = b; y = z; z = t; t = a; break;
			case "R\u2191": x = t; t = z; z = b; y = a; break;
			case "LASTX": put(lastx); break;
			case "PI": put(Math.PI); break;
			case "CLST": x = y = z = t = 0.0; break;
			case "CLRG": Arrays.fill(regs, 0.0); break;
			case "\u03A3+": sum(1); enableLift = false; break;
			case "\u03A3-": sum(-1); enableLift = false; break;
			case "CL\u03A3": Arrays.fill(regs, 11, 17, 0.0); break;
			case "MEAN":
				put(ok(number(regs[13]) / number(regs[16])));
				put(ok(number(regs[11]) / number(regs[16])));
				break;
			case "SDEV":
				put(ok(sdev(13)));
				put(ok(sdev(11)));
				break;
			case "DEG":
			case "RAD":
			case "GRAD":
				angle = cmd;
				break;
			case "AON": alphamode = true; break;
			case "AOFF": alphamode = false; break;
			case "CLA": alpha = ""; break;
			case "AVIEW": message = alpha; break;
			case "CLD": break; // the message is cleared above
			case "BEEP":
				new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				break;
			case "OFF":
			case "ON":
				((Activity) cont).finish();
				break;
			default:
				message = cont.getString(R.string.NotImplemented);
			}
			lift = enableLift;
		} catch (ArithmeticException e) {
			error(e);
		}
	}

	/**
	 * CLP deletes the stored programme and COPY loads a41/name.a41 from external storage. Other
	 * functions read the text as their number.
	 */
	public void xeq(String cmd, String arg) {
		message = null;
		if (cmd.equals("CLP")) {
			SQLHelper helper = new SQLHelper(cont);
			SQLiteDatabase db = helper.getWritableDatabase();
			if (!helper.deleteProgram(db, arg)) {
				message = cont.getString(R.string.NoSuchProgram);
			}
			db.close();
		} else if (cmd.equals("COPY")) {
			File file = new File(Environment.getExternalStorageDirectory(), "a41/" + arg + ".a41");
			if (!new DBProgramImportExport(cont, file.getPath()).importProgram()) {
				message = cont.getString(R.string.NoSuchProgram);
			}
		} else {
			xeq(cmd, Integer.parseInt(arg));
		}
	}

	public void xeq(String cmd, int n) {
		xeq(cmd, n, false, null);
	}

	/**
	 * n names a register; a stack letter (X, Y, Z, T or L) names that stack register instead. With
	 * ind, the register's value is the register number. FIX, SCI, ENG, SF and CF take the number
	 * itself.
	 */
	public void xeq(String cmd, Integer n, boolean ind, String stackLetter) {
		message = null;
		try {
			int a = address(n, ind, stackLetter);
			switch (cmd) {
			case "STO": set(a, x); break;
			case "RCL": put(number(get(a))); break;
			case "ST+": set(a, ok(number(get(a)) + x)); break;
			case "ST-": set(a, ok(number(get(a)) - x)); break;
			case "ST*": set(a, ok(number(get(a)) * x)); break;
			case "ST/": set(a, ok(number(get(a)) / x)); break;
			case "X<>":
				double value = number(get(a));
				set(a, x);
				x = value;
				break;
			case "ASTO": set(a, alpha.substring(0, Math.min(6, alpha.length()))); break;
			case "ARCL":
				Object reg = get(a);
				alpha += reg instanceof String ? reg : format((Double) reg);
				break;
			case "VIEW":
				reg = get(a);
				message = reg instanceof String ? (String) reg : format((Double) reg);
				break;
			case "SF": flags |= flag(a); break;
			case "CF": flags &= ~flag(a); break;
			case "FIX":
			case "SCI":
			case "ENG":
				if (a < 0 || a > 9) {
					throw new ArithmeticException();
				}
				format = cmd;
				digits = a;
				break;
			default:
				message = cont.getString(R.string.NotImplemented);
			}
			lift = true;
		} catch (ArithmeticException e) {
			error(e);
		}
	}

	/**
	 * The comparisons of X with 0 and with Y.
	 */
	public boolean test(String cmd) {
		message = null;
		double a = x, b = y;
		switch (cmd) {
		case "X=0?": return a == 0;
		case "X\u22600?": return a != 0;
		case "X<0?": return a < 0;
		case "X<=0?": return a <= 0;
		case "X>0?": return a > 0;
		case "X=Y?": return a == b;
		case "X\u2260Y?": return a != b;
		case "X<Y?": return a < b;
		case "X<=Y?": return a <= b;
		case "X>Y?": return a > b;
		}
		message = cont.getString(R.string.NotImplemented);
		return true;
	}

	public boolean test(String cmd, String arg) {
		return test(cmd, Integer.parseInt(arg));
	}

	public boolean test(String cmd, int n) {
		return test(cmd, n, false, null);
	}

	/**
	 * The flag tests, and ISG and DSE on a control number iiiii.fffcc in the register.
	 */
	public boolean test(String cmd, int n, boolean ind, String stackLetter) {
		message = null;
		try {
			int a = address(n, ind, stackLetter);
			switch (cmd) {
			case "FS?": return (flags & flag(a)) != 0;
			case "FC?": return (flags & flag(a)) == 0;
			case "FC?C":
				boolean clear = (flags & flag(a)) == 0;
				flags &= ~flag(a);
				return clear;
			case "ISG": return count(a, 1);
			case "DSE": return count(a, -1);
			}
			message = cont.getString(R.string.NotImplemented);
		} catch (ArithmeticException e) {
			error(e);
		}
		return true;
	}

	/**
	 * Adds or subtracts cc (0 counts as 1) to iiiii; ISG holds while iiiii <= fff, DSE while
	 * iiiii > fff.
	 */
	private boolean count(int a, int sign) {
		BigDecimal value = BigDecimal.valueOf(number(get(a)));
		BigDecimal counter = value.setScale(0, RoundingMode.DOWN);
		BigDecimal fraction = value.subtract(counter).abs();
		int control = fraction.movePointRight(5).setScale(0, RoundingMode.HALF_UP).intValue();
		int step = control % 100 == 0 ? 1 : control % 100;
		counter = counter.add(BigDecimal.valueOf(sign * step));
		set(a, counter.add(counter.signum() < 0 ? fraction.negate() : fraction).doubleValue());
		return sign > 0 ? counter.intValue() <= control / 100 : counter.intValue() > control / 100;
	}

	private int address(Integer n, boolean ind, String stackLetter) {
		int a = stackLetter == null ? n : 100 + "XYZTL".indexOf(stackLetter);
		if (ind) {
			a = (int) number(get(a));
			if (a > 99) {
				throw new ArithmeticException("NONEXISTENT");
			}
		}
		return a;
	}

	private Object get(int a) {
		switch (a) {
		case 100: return x;
		case 101: return y;
		case 102: return z;
		case 103: return t;
		case 104: return lastx;
		}
		if (a < 0 || a > 99) {
			throw new ArithmeticException("NONEXISTENT");
		}
		return regs[a];
	}

	private void set(int a, Object value) {
		switch (a) {
		case 100: x = number(value); return;
		case 101: y = number(value); return;
		case 102: z = number(value); return;
		case 103: t = number(value); return;
		case 104: lastx = number(value); return;
		}
		get(a);
		regs[a] = value;
	}

	private static double number(Object value) {
		if (value instanceof String) {
			throw new ArithmeticException("ALPHA DATA");
		}
		return (Double) value;
	}

	private static long flag(int a) {
		if (a < 0 || a > 55) {
			throw new ArithmeticException("NONEXISTENT");
		}
		return 1L << a;
	}

	private void error(ArithmeticException e) {
		message = e.getMessage() != null ? e.getMessage() : cont.getString(R.string.ErrorMsg);
	}

	private static double ok(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new ArithmeticException();
		}
		return value;
	}

	private void push() {
		t = z;
		z = y;
		y = x;
	}

	/**
	 * Puts a value into X, pushing the stack unless stack lift is disabled.
	 */
	private void put(double value) {
		if (lift) {
			push();
		}
		x = value;
		lift = true;
	}

	/**
	 * A function of X: X goes to LASTX and the result takes its place.
	 */
	private void one(double result) {
		result = ok(result);
		lastx = x;
		x = result;
	}

	/**
	 * A function of X and Y: X goes to LASTX, the result takes Y's place and the stack drops.
	 */
	private void two(double result) {
		one(result);
		y = z;
		z = t;
	}

	/**
	 * Σ+ and Σ- keep Σx, Σx², Σy, Σy², Σxy and n in R11 to R16.
	 */
	private void sum(int sign) {
		double a = x, b = y;
		double[] terms = { a, a * a, b, b * b, a * b, 1 };
		for (int i = 0; i < terms.length; i++) {
			regs[11 + i] = number(regs[11 + i]) + sign * terms[i];
		}
		lastx = a;
		x = (Double) regs[16];
	}

	/**
	 * The sample standard deviation of the sums starting at register r (11 for x, 13 for y).
	 */
	private double sdev(int r) {
		double n = number(regs[16]), sum = number(regs[r]);
		return Math.sqrt((n * number(regs[r + 1]) - sum * sum) / (n * (n - 1)));
	}

	private static double fact(double a) {
		if (a < 0 || a % 1 != 0) {
			throw new ArithmeticException();
		}
		double res = 1;
		for (int i = 2; i <= a; i++) {
			res *= i;
		}
		return res;
	}

	/**
	 * OCT writes a whole number's digits in base 8 (digitsRadix 8, valueRadix 10), DEC reads them
	 * back (10, 8).
	 */
	private static double base(double a, int digitsRadix, int valueRadix) {
		String digits = Long.toString((long) a, digitsRadix);
		if (a % 1 != 0 || (valueRadix == 8 && digits.matches(".*[89].*"))) {
			throw new ArithmeticException();
		}
		return Long.parseLong(digits, valueRadix);
	}

	private static double hr(double hms) {
		return new HmsUtils(hms, true).getdHour();
	}

	private static double hms(double hours) {
		// getdHMS gives the magnitude only
		return Math.copySign(new HmsUtils(hours).getdHMS(), hours);
	}

	private double toRad(double a) {
		return angle.equals("DEG") ? Math.toRadians(a) : angle.equals("GRAD") ? a * Math.PI / 200 : a;
	}

	private double fromRad(double r) {
		return angle.equals("DEG") ? Math.toDegrees(r) : angle.equals("GRAD") ? r * 200 / Math.PI : r;
	}

	/**
	 * Rounds to what the display shows: FIX to its decimals, SCI and ENG (and FIX past 10 digits) to
	 * digits + 1 significant digits.
	 */
	private double round(double v) {
		BigDecimal d = BigDecimal.valueOf(v);
		return (format.equals("FIX") && Math.abs(v) < 1e10 ? d.setScale(digits, RoundingMode.HALF_UP)
				: d.round(new MathContext(digits + 1))).doubleValue();
	}

	private String format(double v) {
		if (format.equals("FIX") && Math.abs(v) < 1e10) {
			return String.format(Locale.US, "%." + digits + "f", v);
		}
		v = round(v);
		int e = v == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(v)));
		// ENG keeps the exponent a multiple of 3, moving digits before the point
		int shift = format.equals("ENG") ? Math.floorMod(e, 3) : 0;
		e -= shift;
		return String.format(Locale.US, "%." + Math.max(0, digits - shift) + "f", v / Math.pow(10, e))
				+ (e < 0 ? " -" : " ") + String.format(Locale.US, "%02d", Math.abs(e));
	}
}
