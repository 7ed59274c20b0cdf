/*
 * Drives the programme editor screen under Robolectric by opening a stored programme, tapping list
 * rows, dialog buttons and the dba and dbb buttons, then checking the shown lines, the database or
 * the "--> " marker. The open helper sets the shared screen and list fields, so every other helper
 * works only after open has run. Each dialog action is followed by idling the main looper, so work
 * the screen posted has finished before the asserts read anything.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The programme editor: editing, inserting and deleting lines, saving, and debug mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugEditProgrammeTest {
	/**
	 * Replaced on each open, so after reopening, the asserts read the new instance built from the
	 * database.
	 */
	private DebugEditProgramme screen;
	private ListView list;

	private void open(String name) {
		// Finds the programme's _id by name; the cursor's first row is read without a check, so
		// the named programme must exist.
		Cursor cursor = new SQLHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select _id from programs where name = ?", new String[] { name });
		cursor.moveToFirst();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugEditProgramme.class);
		intent.putExtra("prg", cursor.getInt(0));
		cursor.close();
		// setup runs the activity through create, start and resume, so the list is filled before
		// the tests read it.
		screen = Robolectric.buildActivity(DebugEditProgramme.class, intent).setup().get();
		list = (ListView) screen.findViewById(R.id.dbLVList);
	}

	private String line(int position) {
		// Each list item is a map whose "line" entry holds the text shown for that programme line.
		return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get("line");
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper, such as a list refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps a line and one of its dialog's buttons (Edit, Insert or Delete).
	 */
	private void choose(int position, int button) {
		shadowOf(list).performItemClick(position);
		// The latest alert dialog is the one the item click just opened; positive is Edit,
		// negative Insert and neutral Delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types into field i of the open line editor and taps OK.
	 */
	private Dialog type(int field, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Field rows have view ids starting at 2000, and child 1 of each row is its EditText; the
		// editor's last child is a row whose first child is the OK button.
		LinearLayout row = (LinearLayout) dialog.findViewById(2000 + field);
		((EditText) row.getChildAt(1)).setText(text);
		LinearLayout editor = (LinearLayout) dialog.findViewById(R.id.LineEditor);
		((LinearLayout) editor.getChildAt(editor.getChildCount() - 1)).getChildAt(0).performClick();
		return dialog;
	}

	/**
	 * The rows marked "--> ", by position.
	 */
	private String marked() {
		String res = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only child views that exist in the list are checked, and their 1-based positions are
			// joined, so marks on rows 2 and 3 would give "23".
			if (((TextView) list.getChildAt(i).findViewById(R.id.PRGLINE)).getText().toString().startsWith("--> ")) {
				res += i + 1;
			}
		}
		return res;
	}

	@Test
	public void editedLineIsShownAndSaved() {
		open("TEST");
		assertEquals("LBL TEST", line(0));
		// Row 3 shows "STO 5"; typing 7 into field 5 of its editor turns it into "STO 7".
		choose(3, AlertDialog.BUTTON_POSITIVE);
		type(5, "7");
		assertEquals("STO 7", line(3));
		// Outside debug mode dba is the Save button, and reopening reads the lines back from the
		// database, which shows the edit was stored.
		click(R.id.dba);
		open("TEST");
		assertEquals("STO 7", line(3));
	}

	@Test
	public void badNumberKeepsTheEditorOpen() {
		open("TEST");
		choose(3, AlertDialog.BUTTON_POSITIVE);
		Dialog dialog = type(5, "abc");
		// A non-number in field 5 brings up an alert mentioning iArg, while the editor stays open
		// and the line keeps its old text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("iArg"));
		assertTrue(dialog.isShowing());
		assertEquals("STO 5", line(3));
	}

	@Test
	public void insertAndDeleteLines() {
		open("TEST");
		// Insert on row 0 puts the new SQRT line at position 1, so the count goes from 7 to 8.
		choose(0, AlertDialog.BUTTON_NEGATIVE);
		type(1, "SQRT");
		assertEquals("SQRT", line(1));
		assertEquals(8, list.getCount());
		choose(1, AlertDialog.BUTTON_NEUTRAL);
		// Delete first asks for confirmation, and this positive button confirms it; afterwards row
		// 1 is the "5" line again and the count is back to 7.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, list.getCount());
		assertEquals("5", line(1));
	}

	@Test
	public void newNameOnLineOneSavesANewProgramme() {
		open("TEST");
		choose(0, AlertDialog.BUTTON_POSITIVE);
		// Field 4 of the LBL line holds the programme name; saving under the new name TEST2 stores
		// a 7-line copy and leaves TEST as it was.
		type(4, "TEST2");
		click(R.id.dba);
		SQLHelper helper = new SQLHelper(screen);
		assertEquals(7, helper.getProgramme(helper.getReadableDatabase(), "TEST2").length);
		assertEquals(7, helper.getProgramme(helper.getReadableDatabase(), "TEST").length);
		// A name that another programme has is refused
		choose(0, AlertDialog.BUTTON_POSITIVE);
		type(4, "MTEST");
		click(R.id.dba);
		// Renaming to MTEST, which another programme already has, makes Save show the SaveError
		// message.
		assertEquals(screen.getString(R.string.SaveError),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, helper.getProgramme(helper.getReadableDatabase(), -1).length);
	}

	@Test
	public void debugModeStepsAndMarksTheCurrentLine() {
		open("MTEST");
		// Menu item 0 switches debug mode on: dba turns into SST and dbb becomes visible; the
		// second use of it switches back.
		shadowOf(screen).clickMenuItem(0);
		assertEquals("SST", ((Button) screen.findViewById(R.id.dba)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dbb).getVisibility());
		// The first SST puts 100 in X; the second leaves 10.0 in dbdisp and marks row 3, and dbb
		// steps the marker back to row 2.
		click(R.id.dba);
		assertEquals("100.0", ((TextView) screen.findViewById(R.id.dbx)).getText().toString());
		click(R.id.dba);
		assertEquals("10.0", ((TextView) screen.findViewById(R.id.dbdisp)).getText().toString());
		assertEquals("3", marked());
		click(R.id.dbb);
		assertEquals("2", marked());
		click(R.id.dba);
		assertEquals("3", marked());
		shadowOf(screen).clickMenuItem(0);
		assertEquals("Save", ((Button) screen.findViewById(R.id.dba)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.dbb).getVisibility());
	}

	@Test
	public void markerFollowsTheJumpAtRtn() {
		open("FTEST2");
		shadowOf(screen).clickMenuItem(0);
		// Four SST taps bring the marker to row 5, the next tap jumps it back to row 1, and
		// stepping then goes on from there to row 2.
		for (int i = 0; i < 4; i++) {
			click(R.id.dba);
		}
		assertEquals("5", marked());
		click(R.id.dba);
		assertEquals("1", marked());
		click(R.id.dba);
		assertEquals("2", marked());
	}

	@Test
	public void gtoToAMissingLabelStopsAtTheGto() {
		SQLHelper helper = new SQLHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		int id = helper.createProgramme(db, "JUMP");
		helper.addPrgLine(db, id, 1, "LBL", null, null, "JUMP", null);
		helper.addPrgLine(db, id, 2, "GTO", null, null, null, 5);
		helper.addPrgLine(db, id, 3, "END", null, null, null, null);
		db.close();
		open("JUMP");
		shadowOf(screen).clickMenuItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.dba);
		// Stepping halts with the marker on the GTO row 2, and dbb still moves it back to row 1.
		assertEquals("2", marked());
		click(R.id.dbb);
		assertEquals("1", marked());
	}
}
