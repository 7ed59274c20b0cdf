/*
 * Taps the keys of the hp41 calculator activity through their R.id field names, found by
 * reflection, and checks the display and the annunciator text views. Before each test, start()
 * marks external storage as mounted and builds a fresh activity. Tests that check saved state
 * pause or destroy the controller and then call start() again, so the new instance has to restore
 * what the old one saved. Programmes come from the sample programmes in the database or are
 * written through SQLHelper during the test.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileWriter;

/**
 * The calculator screen, tapped key by key as a user would. Keys go by their view names (see the
 * README).
 */
@RunWith(RobolectricTestRunner.class)
public class Hp41Test {
	/**
	 * Kept so tests can pause, stop and destroy the activity themselves.
	 */
	private ActivityController<hp41> controller;
	private hp41 screen;

	@Before
	public void start() {
		// The export and copy test reads and writes under the a41 folder on external storage,
		// which needs the mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(hp41.class).setup();
		screen = controller.get();
	}

	/**
	 * Taps the keys and returns the display.
	 */
	private String keys(String names) throws Exception {
		// Names are split on single spaces, so "space" is a key name, not a separator; a name with
		// no field in R.id makes getField throw and fails the test.
		for (String key : names.split(" ")) {
			screen.findViewById(R.id.class.getField(key).getInt(null)).performClick();
		}
		return text(R.id.disp);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The calculator's state as saved when the screen pauses.
	 */
	private SharedPreferences saved() {
		// Pausing makes the activity write its state, which the test then reads from the "hp41"
		// preferences.
		controller.pause();
		return screen.getSharedPreferences("hp41", 0);
	}

	@Test
	public void startShowsZero() {
		assertEquals("0.0000", text(R.id.disp));
		assertEquals("DEG", text(R.id.anglemode));
	}

	@Test
	public void arithmeticLiftsTheStackExceptAfterEnter() throws Exception {
		// While a number is being typed the display shows the raw digits, without the four-decimal
		// format a finished value gets.
		assertEquals("2", keys("equal"));
		assertEquals("5.0000", keys("n quest u"));
		assertEquals("0.0000", keys("f"));
		// After CLX a number replaces X: 7 CLX 4 × gives 0 × 4, and the stack keeps 5 below
		assertEquals("0.0000", keys("r shift bck v y"));
		assertEquals("5.0000", keys("f"));
	}

	@Test
	public void numberEntryTakesPointExponentSignAndBackspace() throws Exception {
		// From the keys: 1, point, 5, exponent, 2, then sign, giving "1.5 -2"; ENTER then shows
		// 1.5e-2 as 0.0150.
		assertEquals("1.5 -2", keys("z comma w p equal o"));
		assertEquals("0.0150", keys("n"));
		// Backspace removes the 2 of "12", and entering an exponent of 3 with no mantissa gives
		// 1000.
		assertEquals("1.0000", keys("z equal bck n"));
		assertEquals("1000.0000", keys("p quest n"));
		assertEquals("-4.0000", keys("v o n"));
	}

	@Test
	public void divisionByZeroShowsAnErrorAndKeepsTheStack() throws Exception {
		// Dividing 1 by 0 shows DATA ERROR, and the following f taps show that 1 and 0 are still
		// on the stack.
		assertEquals("DATA ERROR", keys("z n space kolon"));
		assertEquals("1.0000", keys("f"));
		assertEquals("0.0000", keys("f"));
	}

	@Test
	public void keysAndTheirShiftedLevelRunFunctions() throws Exception {
		assertEquals("90.0000", keys("z shift h"));
		assertEquals("81.0000", keys("quest n v shift b"));
		assertEquals("4.0000", keys("z x c"));
		// Both shifted and plain keys act on what was typed before them; here 200 ENTER 10
		// followed by shift g gives 20.
		assertEquals("20.0000", keys("equal space space n z space shift g"));
	}

	@Test
	public void registersTakeIndirectAddresses() throws Exception {
		// Stores 25 in register 05 and 5 in register 01; the indirect recall through 01 then reads
		// register 05 and gives 25, with the typed 5 still below it.
		keys("equal w l space w w l space z");
		assertEquals("25.0000", keys("m shift space z"));
		assertEquals("5.0000", keys("f"));
	}

	@Test
	public void displayAndAngleModes() throws Exception {
		// The display-mode keys change only how 5 is shown: first 5.00, then 5.000 00.
		assertEquals("5.00", keys("w shift z space equal"));
		assertEquals("5.000 00", keys("shift equal space quest"));
		keys("k alpha r a d alpha");
		assertEquals("RAD", text(R.id.anglemode));
	}

	@Test
	public void alphaModeTypesStoresAndRecalls() throws Exception {
		// Letters add to ALPHA, bck drops the last one and shift bck clears it; storing and
		// recalling J twice gives "JJ".
		assertEquals("HI", keys("alpha h i"));
		assertEquals("ALPHA", text(R.id.alfadisp));
		assertEquals("H", keys("bck"));
		assertEquals("", keys("shift bck"));
		keys("j shift l space equal");
		assertEquals("JJ", keys("shift m space equal"));
		// Leaving ALPHA mode shows X again and blanks the ALPHA annunciator; AVIEW shows ALPHA and
		// CLD returns to X.
		assertEquals("0.0000", keys("alpha"));
		assertEquals("", text(R.id.alfadisp));
		assertEquals("JJ", keys("k alpha a v i e w alpha"));
		assertEquals("0.0000", keys("k alpha c l d alpha"));
	}

	@Test
	public void aonSetsTheKeysToAlphaAlsoAfterReopening() throws Exception {
		// AON is run while ABC is typed, and it keeps the keys in ALPHA after the activity is
		// destroyed and built again, so d gives "ABCD".
		keys("alpha a b alpha k alpha a o n alpha");
		assertEquals("ABC", keys("c"));
		controller.pause().stop().destroy();
		start();
		assertEquals("ABCD", keys("d"));
		assertEquals("ALPHA", text(R.id.alfadisp));
		assertEquals("0.0000", keys("alpha"));
	}

	@Test
	public void xeqByNameRunsAFunction() throws Exception {
		// 30 followed by SIN run by name gives 0.5 in the starting DEG mode.
		assertEquals("0.5000", keys("quest space k alpha s i n alpha"));
	}

	@Test
	public void assignedKeyWorksInUserModeUntilReset() throws Exception {
		// Assigns LOG to key b and turns user mode on, so 100 then b shows 2.
		keys("shift k alpha l o g alpha b user");
		assertEquals("USER", text(R.id.userdisp));
		assertEquals("2.0000", keys("z space space b"));
		// A key with nothing assigned keeps its own function
		assertEquals("2.0000", keys("v c"));
		// Menu item FIRST + 3, once confirmed, removes the assignment; after that, 2 then b gives
		// 0.5 and 100 then d gives 2.
		shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.5000", keys("equal b"));
		assertEquals("2.0000", keys("z space space d"));
	}

	@Test
	public void programmesRunStopAndStep() throws Exception {
		// MTEST run by name leaves 8; SST then shows 100, and SST followed by shift SST shows 10.
		assertEquals("8.0000", keys("k alpha m t e s t alpha"));
		assertEquals("100.0000", keys("sst"));
		assertEquals("10.0000", keys("sst shift sst"));
		keys("k alpha f t e s t alpha rs");
		assertEquals("END", text(R.id.disp));
		// After FTEST stops at END, ALPHA shows 100.2001 and register R1 is saved as the string
		// "205.20005".
		assertEquals("100.2001", keys("alpha"));
		assertEquals("205.20005", saved().getString("R1", null));
	}

	@Test
	public void programmeCallsProgramme() throws Exception {
		SQLHelper helper = new SQLHelper(screen);
		SQLiteDatabase db = helper.getWritableDatabase();
		int id = helper.createProgramme(db, "CALL");
		// CALL runs MTEST as one of its lines and then adds 1 to the 8 it leaves, giving 9.
		helper.addPrgLine(db, id, 1, "LBL", null, null, "CALL", null);
		helper.addPrgLine(db, id, 2, "MTEST", null, null, null, null);
		helper.addPrgLine(db, id, 3, "1", null, null, null, null);
		helper.addPrgLine(db, id, 4, "+", null, null, null, null);
		helper.addPrgLine(db, id, 5, "END", null, null, null, null);
		db.close();
		assertEquals("9.0000", keys("k alpha c a l l alpha"));
	}

	@Test
	public void catalogOpensProgrammesOrFunctions() throws Exception {
		// shift n followed by 1 opens the programme list, and followed by 2 the function list.
		keys("shift n z");
		assertEquals(Programmes.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		keys("shift n equal");
		assertEquals(NewHelp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpensEachScreen() {
		// Menu items FIRST, FIRST + 1 and FIRST + 2 open these three screens in this order.
		Class<?>[] screens = { Programmes.class, NewHelp.class, Prefs.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + i);
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void beepSoundsAndOffClosesTheScreen() throws Exception {
		// shift v plays a tone, and OFF run by name finishes the activity.
		keys("shift v");
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
		keys("k alpha o f f alpha");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void clpDeletesAndCopyLoadsAProgramme() throws Exception {
		// Export writes nothing unless the a41 folder exists, so it is made first.
		new File(Environment.getExternalStorageDirectory(), "a41").mkdir();
		new DBProgramImportExport(screen, "MTEST").exportProgram();
		SQLHelper helper = new SQLHelper(screen);
		// CLP deletes MTEST from the database; COPY then reads it back from the exported file with
		// its 17 lines, and it again runs to 8.
		keys("k alpha c l p alpha alpha m t e s t alpha");
		assertNull(helper.getProgramme(helper.getReadableDatabase(), "MTEST"));
		keys("k alpha c o p y alpha alpha m t e s t alpha");
		assertEquals(17, helper.getProgramme(helper.getReadableDatabase(), "MTEST").length);
		assertEquals("8.0000", keys("k alpha m t e s t alpha"));
		assertEquals("No such programme", keys("k alpha c o p y alpha alpha n o alpha"));
		// A line that isn't in the exported form stops the import
		FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "a41/BAD.a41"));
		// Exported lines start with a line number followed by ';', so "LBL; BAD" does not fit the
		// format and COPY reports no such programme.
		out.write("Program name: BAD\nLBL; BAD\n");
		out.close();
		assertEquals("No such programme", keys("k alpha c o p y alpha alpha b a d alpha"));
	}

	@Test
	public void stateSurvivesClosingAndReopening() throws Exception {
		// Leaves 25 in register 05, HI in ALPHA and 12 in X, and all three are still there after
		// the activity is rebuilt.
		keys("equal w l space w alpha h i alpha z equal");
		controller.pause().stop().destroy();
		start();
		assertEquals("12.0000", text(R.id.disp));
		assertEquals("25.0000", keys("m space w"));
		assertEquals("HI", keys("alpha"));
	}
}
