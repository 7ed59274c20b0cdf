/*
 * Builds the calculator screen and opens the database, then creates a Calculator and a NewEditor
 * on the same saved settings and database. Each key tap is mapped to a key code through KEYS and
 * handed to the editor. The screen then redraws the display and the annunciators from the editor's
 * and the calculator's state. The calculator state is written to the "hp41" preferences on every
 * pause, and the editor is closed when the screen is destroyed.
 */
package dk.raldetor.hp41;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The calculator screen that starts the app: it sends each tap to the NewEditor and shows the
 * display and the annunciators afterwards.
 */
public class hp41 extends Activity {
	/**
	 * Static so that the reset dialog's listener can reach it; it is created again in each
	 * onCreate.
	 */
	public static SQLHelper funcData;

	/**
	 * Consecutive ids from Menu.FIRST, which onOptionsItemSelected switches on.
	 */
	private static final int MENU_PROGRAMMES = Menu.FIRST;
	private static final int MENU_HELP = Menu.FIRST + 1;
	private static final int MENU_PREFS = Menu.FIRST + 2;
	private static final int MENU_RESET = Menu.FIRST + 3;

	/**
	 * Each key's view id with its key code. The mode keys on, user, prgm and alpha send their own
	 * view id.
	 */
	private static final int[][] KEYS = { { R.id.a, I.id.a }, { R.id.b, I.id.b }, { R.id.c, I.id.c },
			{ R.id.d, I.id.d }, { R.id.e, I.id.e }, { R.id.f, I.id.f }, { R.id.g, I.id.g }, { R.id.h, I.id.h },
			{ R.id.i, I.id.i }, { R.id.j, I.id.j }, { R.id.shift, I.id.shift }, { R.id.k, I.id.k },
			{ R.id.l, I.id.l }, { R.id.m, I.id.m }, { R.id.sst, I.id.sst }, { R.id.n, I.id.n },
			{ R.id.o, I.id.o }, { R.id.p, I.id.p }, { R.id.bck, I.id.bck }, { R.id.q, I.id.q },
			{ R.id.r, I.id.r }, { R.id.s, I.id.s }, { R.id.t, I.id.t }, { R.id.u, I.id.u }, { R.id.v, I.id.v },
			{ R.id.w, I.id.w }, { R.id.x, I.id.x }, { R.id.y, I.id.y }, { R.id.z, I.id.z },
			{ R.id.equal, I.id.equal }, { R.id.quest, I.id.quest }, { R.id.kolon, I.id.colon },
			{ R.id.space, I.id.space }, { R.id.comma, I.id.comma }, { R.id.rs, I.id.rs } };

	private SQLiteDatabase db;
	private Calculator calc;
	private NewEditor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_layout);
		funcData = new SQLHelper(this);
		// The database is opened before the Calculator and the NewEditor because both take it, and
		// refresh() then shows the restored state before any key is pressed.
		db = funcData.getWritableDatabase();
		SharedPreferences settings = getSharedPreferences("hp41", MODE_PRIVATE);
		calc = new Calculator(settings, this, db);
		editor = new NewEditor(settings, this, calc, db);
		refresh();
	}

	/**
	 * Hands on the settings that may have changed in Prefs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The Calculator constructor reads showcmd only once, so a change made in Prefs reaches it
		// here.
		calc.showcmd = Prefs.getShowCmd(this);
		editor.currentRunner.toast = Prefs.getSTToast(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved under the same "hp41" name that onCreate reads, so the next start restores the
		// stack, registers, flags and modes.
		calc.close(getSharedPreferences("hp41", MODE_PRIVATE).edit());
	}

	@Override
	public void onDestroy() {
		editor.close();
		super.onDestroy();
	}

	/**
	 * Called by every key of new_layout.
	 */
	public void onKey(View v) {
		int key = v.getId();
		// An id that is not in KEYS passes through unchanged.
		for (int[] k : KEYS) {
			if (k[0] == key) {
				key = k[1];
			}
		}
		editor.keyPress(key);
		// catalogPressed is a one-shot request from the editor. It is cleared before the activity
		// starts so that the next tap doesn't open it again. catalog 1 opens Programmes and any
		// other value opens NewHelp.
		if (editor.catalogPressed) {
			editor.catalogPressed = false;
			startActivity(new Intent(this, editor.catalog == 1 ? Programmes.class : NewHelp.class));
		}
		refresh();
	}

	private void refresh() {
		String disp;
		// The display has a fixed priority: an editor message, then a number still being keyed
		// (with its exponent after a space while EEX is in progress), then ALPHA in alpha mode,
		// else calc.display(), which may itself show a calculator message instead of X.
		if (editor.dispMessage) {
			disp = editor.displayMSG;
		} else if (editor.currentMode == NewEditor.readingMode.ReadingNumber && editor.strNum.length() > 0) {
			disp = editor.strNum + (editor.processingEex ? " " + editor.strEex : "");
		} else if (calc.alphamode) {
			disp = calc.alpha;
		} else {
			disp = calc.display();
		}
		((TextView) findViewById(R.id.disp)).setText(disp);
		((TextView) findViewById(R.id.userdisp)).setText(editor.isUser ? "USER" : "");
		((TextView) findViewById(R.id.shiftdisp)).setText(editor.isShifted ? "SHIFT" : "");
		((TextView) findViewById(R.id.prgdisp)).setText(editor.isPrgm ? "PRGM" : "");
		((TextView) findViewById(R.id.alfadisp)).setText(calc.alphamode ? "ALPHA" : "");
		((TextView) findViewById(R.id.anglemode)).setText(calc.angle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PROGRAMMES, Menu.NONE, R.string.Progs);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.Help);
		menu.add(Menu.NONE, MENU_PREFS, Menu.NONE, R.string.Option);
		menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.Reset);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PROGRAMMES:
			startActivity(new Intent(this, Programmes.class));
			break;
		case MENU_HELP:
			startActivity(new Intent(this, NewHelp.class));
			break;
		case MENU_PREFS:
			startActivity(new Intent(this, Prefs.class));
			break;
		case MENU_RESET:
			// ASN moves a function off its key for good; rebuilding the database brings the keys back.
			new AlertDialog.Builder(this).setMessage(R.string.sure_to_question)
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Rebuilt on the activity's open db; No only closes the dialog.
							funcData.rebuildDatabase(db);
						}
					}).setNegativeButton(R.string.No, null).show();
			break;
		}
		return true;
	}
}
