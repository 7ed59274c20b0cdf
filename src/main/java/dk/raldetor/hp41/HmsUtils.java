/*
 * Converts a time between decimal hours and an hours, minutes and seconds split, where that split
 * may also arrive packed as one H.MMSS decimal. The constructors hand their input to private
 * setTime variants, which set hour, min, sec, a sign of 1 or -1 and the decimal total dHour
 * together. The add and subtract methods change dHour and then rebuild the split from it, and
 * getdHMS packs the split back into H.MMSS form.
 */
package dk.raldetor.hp41;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HmsUtils {
    private double dHour;

    private int hour;

    private int min;

    private double sec;

    private int sign;
    private final static Double MINUS_ZERO = Double.valueOf(-0.0d);

    public HmsUtils(int hour, int min, double sec) {
	setTime(hour, min, sec);
    }

    public HmsUtils(double time, boolean isHms) {
	if (isHms)
	    setTimeD(time);
	else
	    setTime(time);
    }

    public HmsUtils(double dHour) {
	setTime(dHour);
    }

    public HmsUtils(String hms) {
	setTime(hms);
    }

    public void addHMS(int hour, int min, double sec) {
    }

    /**
     * Reads the argument as packed H.MMSS, turns it into decimal hours through a temporary
     * instance, then adds that.
     */
    public void addDHMS(double hmsTime) {
	HmsUtils tmp = new HmsUtils(hmsTime, true);
	addDHour(tmp.getdHour());
    }

    public void subDHMS(double hmsTime) {
	HmsUtils tmp = new HmsUtils(hmsTime, true);
	subDHour(tmp.getdHour());
    }

    public void addDHour(double dHour) {
	this.dHour += dHour;
	setTime(this.dHour);
    }

    public void subDHour(double dHour) {
	this.dHour -= dHour;
	setTime(this.dHour);
    }

    @Override
    public String toString() {
	String res = "";
	if (this.sign == -1)
	    res = res + "-";
	// Rounds sec to nine decimal places and writes it back to the field, so later getSec calls
	// return the rounded value.
	BigDecimal bd = new BigDecimal(sec).setScale(9, RoundingMode.HALF_EVEN);
	sec = bd.doubleValue();
	return res + this.hour + ":" + this.min + ":" + this.sec;
    }

    private void setTime(String hms) {
    }

    private void setTime(double dHour) {
	this.dHour = dHour;
	double value = dHour;
	// Double.equals tells -0.0 from 0.0, which the comparison with zero does not, so negative zero
	// also gets sign -1.
	if ((value < 0) || new Double(value).equals(MINUS_ZERO)) {
	    this.sign = -1;
	    value = -value;
	} else
	    this.sign = 1;
	// Add a small number to compensate for floating point rounding
	value += 1e-14;
	// Example: 2.75 gives hour 2, minutes just over 45, min 45 and sec close to zero.
	hour = (int) value;
	 double minutes = (value - hour) * 60;
	min = (int) minutes;
	sec = (minutes - min) * 60;
    }

    private void setTimeD(double time) {
	double value = time;
	if ((value < 0) || new Double(value).equals(MINUS_ZERO)) {
	    this.sign = -1;
	    value = -value;
	} else
	    this.sign = 1;
	BigDecimal bd = new BigDecimal(value).setScale(9, RoundingMode.HALF_EVEN);
	value = bd.doubleValue();
	System.out.println("v: " + value);
	hour = (int) value;
	System.out.println("Hour: " + hour);
	// Example: 1.3045 gives hour 1, minutes about 30.45, min 30, then sec 45; rounding to nine
	// places absorbs binary error in these products.
	double minutes = (value - hour) * 100;
	min = (int) new BigDecimal(minutes).setScale(9, RoundingMode.HALF_EVEN)
		.doubleValue();
	System.out.println("Min: " + min);
	minutes = (minutes - min) * 100;
	sec = new BigDecimal(minutes).setScale(9, RoundingMode.HALF_EVEN)
		.doubleValue();
	System.out.println("Sec: " + sec);
	HmsUtils tmp = new HmsUtils(hour, min, sec);
	// The int-based setter yields unsigned decimal hours, so 1:30:45 gives 1.5125, and the sign is
	// applied here.
	dHour = sign * tmp.getdHour();
    }

    private void setTime(int hour, int min, double sec) {
	this.hour = hour;
	this.min = min;
	this.sec = sec;
	// For a negative hour the fraction is subtracted, so -2, 30, 0 gives dHour -2.5 while hour is
	// stored as 2 with sign -1.
	this.dHour = (sec / 60 + min) / 60;
	if ((hour < 0) || new Double(hour).equals(MINUS_ZERO)) {
	    this.dHour = hour - this.dHour;
	    this.hour = -this.hour;
	    this.sign = -1;
	} else {
	    this.dHour += this.hour;
	    this.sign = 1;
	}
    }

    public double getdHour() {
	return dHour;
    }

    public double getdHMS() {
	double res = hour;
	res = res + min / 100d;
	res = res + sec / 10000d;
	return res;
    }

    public int getHour() {
	return hour;
    }

    public int getMin() {
	return min;
    }

    public double getSec() {
	return sec;
    }
}
