/*
 * Checks the settings screen's three titles and that the ShowCmd, STToast and Logging settings
 * change the calculator's toasts and the "hp41" log tag. set() stores a value through a newly set
 * up Prefs activity. The calculator test changes settings between pause and resume of the same
 * activity, and the new values apply from then on.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, and each setting taking effect.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	/**
	 * Every call starts its own Prefs activity, and CheckBoxPreference.setChecked stores the value
	 * in the shared preferences.
	 */
	private static void set(String key, boolean value) {
		Prefs prefs = Robolectric.setupActivity(Prefs.class);
		((CheckBoxPreference) prefs.findPreference(key)).setChecked(value);
	}

	private static void tap(hp41 screen, int... ids) {
		for (int id : ids) {
			screen.findViewById(id).performClick();
		}
	}

	@Test
	public void showsTheThreeSettings() {
		Prefs prefs = Robolectric.setupActivity(Prefs.class);
		assertEquals("Show commands", prefs.findPreference("ShowCmd").getTitle());
		assertEquals("Step messages", prefs.findPreference("STToast").getTitle());
		assertEquals("Logging", prefs.findPreference("Logging").getTitle());
	}

	@Test
	public void stepMessagesAndShownCommandsFollowTheSettings() {
		ActivityController<hp41> controller = Robolectric.buildActivity(hp41.class).setup();
		hp41 screen = controller.get();
		// XEQ "MTEST", then SST
		tap(screen, R.id.k, R.id.alpha, R.id.m, R.id.t, R.id.e, R.id.s, R.id.t, R.id.alpha, R.id.sst);
		assertEquals("002 100", ShadowToast.getTextOfLatestToast());
		controller.pause();
		set("STToast", false);
		set("ShowCmd", true);
		controller.resume();
		// The toast record is cleared so the null check shows that no toast has appeared since.
		ShadowToast.reset();
		tap(screen, R.id.sst);
		assertNull(ShadowToast.getTextOfLatestToast());
		tap(screen, R.id.c);
		// With ShowCmd on, tapping c shows the command it runs as a toast.
		assertEquals("xeq: SQRT", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggingWritesToTheLog() {
		// Logging starts off, so setting up the Programmes screen leaves no "hp41" log entries;
		// once it is on, the same setup writes some.
		Robolectric.setupActivity(Programmes.class);
		assertTrue(ShadowLog.getLogsForTag("hp41").isEmpty());
		set("Logging", true);
		Robolectric.setupActivity(Programmes.class);
		assertTrue(ShadowLog.getLogsForTag("hp41").size() > 0);
	}
}
