/*
 * Shows the settings screen from R.xml.settings and offers static getters that read each option
 * from the default shared preferences, falling back to a default when the key is not set. Boolean
 * options are stored as booleans; the vibration time, font colour and font sizes are stored as
 * strings and parsed on every read, so a stored string that is not a number makes its getter throw
 * NumberFormatException. Each getter reads afresh on each call, so a change made on the settings
 * screen is seen at the next call without any reload.
 */
package dk.raldetor.hp41;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {
    private final static String OPT_SHOWCMD = "ShowCmd";

    private final static boolean OPT_SHOWCMD_DEF = false;

    private final static String OPT_LOGGING = "Logging";
    private final static boolean OPT_LOGGING_DEF = false;

    private final static String OPT_VERTICAL = "MainVertical";
    private final static boolean OPT_VERTICAL_DEF = false;
    
    private final static String OPT_DEBUG = "Debug";

    private final static boolean OPT_DEBUG_DEF = true;
    
    private final static String OPT_STToast = "STToast";
    private final static boolean OPT_STToast_DEF = true;

    private final static String OPT_VIBRATE = "VibrateOnClick";

    private final static boolean OPT_VIBRATE_DEF = true;

    private final static String OPT_VIBRATE_TIME = "VibrationTime";

    /**
     * Kept as a string because the value is stored as one; getVibrateTime parses it to the int 40.
     */
    private final static String OPT_VIBRATE_TIME_DEF = "40";

    private final static String OPT_LABEL_SIZE = "LabelFontSize";

    private final static String OPT_LCD_FONT = "LCDFont";
    private final static boolean OPT_LCD_FONT_DEF = false;
    
    /**
     * Font size defaults are strings in decimal form, parsed as doubles by the size getters.
     */
    private final static String OPT_LABEL_SIZE_DEF = "12.0";

    private final static String OPT_BUTTONFONT_SIZE = "ButtonFontSize";

    private final static String OPT_BUTTONFONT_SIZE_DEF = "12.0";

    private final static String OPT_REGFONT_SIZE = "RegFontSize";

    private final static String OPT_REGFONT_SIZE_DEF = "10.0";

    private final static String OPT_DISPFONT_SIZE = "DispFontSize";

    private final static String OPT_DISPFONT_SIZE_DEF = "16.0";

    private final static String OPT_OP_BUTTONFONT_SIZE = "OpButtonFontSize";

    private final static String OPT_OP_BUTTONFONT_SIZE_DEF = "15.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// PreferenceActivity stores edits from this screen in the default shared preferences, which
	// are what the getters below read.
	addPreferencesFromResource(R.xml.settings);
    }

    public static boolean getShowCmd(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_SHOWCMD, OPT_SHOWCMD_DEF);
    }
    
    public static boolean getDebug(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_DEBUG, OPT_DEBUG_DEF);
    }
    
    public static boolean getSTToast(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_STToast, OPT_STToast_DEF);
    }

    public static boolean getVibrateOnClick(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_VIBRATE, OPT_VIBRATE_DEF);
    }

    public static int getVibrateTime(Context context) {

	// Integer.valueOf accepts only whole numbers, so a stored "40" gives 40 while "40.5" would
	// throw NumberFormatException.
	return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(
		context).getString(OPT_VIBRATE_TIME, OPT_VIBRATE_TIME_DEF));
    }

    public static float getLabelFontSize(Context context) {

	// Parsed as a Double and narrowed to float, so "12.0" gives 12.0f; a plain "12" parses as
	// well.
	return Double.valueOf(
		PreferenceManager.getDefaultSharedPreferences(context).getString(
			OPT_LABEL_SIZE, OPT_LABEL_SIZE_DEF)).floatValue();
    }

    public static float getButtonFontSize(Context context) {

	return Double.valueOf(
		PreferenceManager.getDefaultSharedPreferences(context).getString(
			OPT_BUTTONFONT_SIZE, OPT_BUTTONFONT_SIZE_DEF)).floatValue();
    }

    public static float getOpButtonFontSize(Context context) {

	return Double.valueOf(
		PreferenceManager.getDefaultSharedPreferences(context).getString(
			OPT_OP_BUTTONFONT_SIZE, OPT_OP_BUTTONFONT_SIZE_DEF)).floatValue();
    }

    public static float getRegFontSize(Context context) {

	return Double.valueOf( PreferenceManager.getDefaultSharedPreferences(
		context).getString(OPT_REGFONT_SIZE, OPT_REGFONT_SIZE_DEF)).floatValue();
    }

    public static float getDispFontSize(Context context) {

	return Double.valueOf(
		PreferenceManager.getDefaultSharedPreferences(context).getString(
			OPT_DISPFONT_SIZE, OPT_DISPFONT_SIZE_DEF)).floatValue();
    }
    
    public static boolean getUseLCDFont(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_LCD_FONT, OPT_LCD_FONT_DEF);
    }

    public static int getFontColor(Context context) {
    	// The key and its default "2" are written inline instead of as constants, and the stored
    	// string is parsed into an int.
    	return Integer.valueOf(
    			PreferenceManager.getDefaultSharedPreferences(context).getString("FontColour", "2"));
        }

    public static boolean getMainVertical(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_VERTICAL, OPT_VERTICAL_DEF);
    }

    public static boolean getLogging(Context context) {

	return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean(OPT_LOGGING, OPT_LOGGING_DEF);
    }

}
