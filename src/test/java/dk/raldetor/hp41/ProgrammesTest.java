/*
 * Drives the programme list activity, which is built fresh before each test with external storage
 * mounted. Rows are maps with "name" and "lines" entries, and tapping a row opens a dialog whose
 * positive, negative and neutral buttons show the editor, delete and export. New programmes come
 * from the first menu item's dialog. The data is the four sample programmes, listed in name order.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;

/**
 * The programme list: line counts, new programme, delete and export.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammesTest {
	private Programmes screen;
	private ListView list;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.setupActivity(Programmes.class);
		list = (ListView) screen.findViewById(R.id.LVList);
	}

	/**
	 * The listed programmes as "name lines".
	 */
	private String listed() {
		// The focus change is sent before reading, and the lists read after a new programme or a
		// delete show the change.
		screen.onWindowFocusChanged(true);
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
			// A comma goes only between rows, so the last row has nothing after it.
			res.append(row.get("name")).append(' ').append(row.get("lines")).append(i + 1 < list.getCount() ? ", " : "");
		}
		return res.toString();
	}

	/**
	 * Taps a programme and one of its dialog's buttons.
	 */
	private void choose(int position, int button) {
		shadowOf(list).performItemClick(position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void newProgramme(String name) {
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newCode)).setText(name);
		// The OK button of the new-programme dialog creates the programme from the typed name.
		dialog.findViewById(R.id.btnMOK).performClick();
	}

	@Test
	public void listsTheSampleProgrammesWithLineCounts() {
		assertEquals("FTEST 10, FTEST2 8, MTEST 17, TEST 7", listed());
	}

	@Test
	public void newProgrammeNeedsAName() {
		newProgramme("FOO");
		// A new programme starts with 2 lines and FOO sorts first; a blank name gives NoPrgName,
		// an existing name gives CouldNotCreate plus the name, and neither changes the list.
		assertEquals("FOO 2, FTEST 10, FTEST2 8, MTEST 17, TEST 7", listed());
		newProgramme("  ");
		assertEquals(screen.getString(R.string.NoPrgName),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		newProgramme("TEST");
		assertEquals(screen.getString(R.string.CouldNotCreate) + " TEST",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("FOO 2, FTEST 10, FTEST2 8, MTEST 17, TEST 7", listed());
	}

	@Test
	public void deleteRemovesAProgramme() {
		// Row 3 is TEST, and Delete removes it with no further button tapped.
		choose(3, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("FTEST 10, FTEST2 8, MTEST 17", listed());
	}

	@Test
	public void exportWritesTheProgrammeFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "a41/MTEST.a41");
		// Without the a41 folder nothing is written
		new DBProgramImportExport(screen, "MTEST").exportProgram();
		assertFalse(file.exists());
		// Row 2 is MTEST; exporting it from the dialog writes a header line, then one line per
		// programme line with its fields separated by ';'.
		choose(2, AlertDialog.BUTTON_NEUTRAL);
		BufferedReader in = new BufferedReader(new FileReader(file));
		assertEquals("Program name: MTEST", in.readLine());
		assertEquals("1;LBL;;;MTEST;;", in.readLine());
		assertEquals("2;100;;;;;", in.readLine());
		in.close();
	}

	@Test
	public void showEditOpensTheEditor() {
		// Row 3 is TEST; Show/Edit starts the editor with the programme's id in the "prg" extra.
		choose(3, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(DebugEditProgramme.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getIntExtra("prg", 0) > 0);
	}
}
