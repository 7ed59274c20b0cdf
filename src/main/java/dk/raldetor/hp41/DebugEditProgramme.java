/*
 * Shows a stored calculator programme as a numbered list and lets the user either edit it or step
 * through it. In edit mode, tapping a row opens dialogs that edit, delete or insert lines in the
 * in-memory list prog, and the first button writes prog back to the database. In debug mode a
 * RunProgramme built from the current lines single-steps forward or back, the current row gets a
 * "--> " prefix and the X, Y, Z and T registers are shown. The options menu switches modes through
 * toggleMode and setMode. Every change to prog is followed by showProgramme, which rebuilds the
 * list adapter from scratch.
 */
package dk.raldetor.hp41;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import dk.raldetor.RecordEditor.RecordEditorBuilder;
import dk.raldetor.hp41.types.ProgrammeLine;
import dk.raldetor.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Button dba acts as Save in edit mode and as SST in debug mode, while dbb is BST and only visible
 * while debugging, so onClick checks currentMode before the view id.
 */
public class DebugEditProgramme extends Activity implements View.OnClickListener {
	SQLHelper _funcData;
	ListView list;
	/**
	 * The editor builder and scroll view of the line dialog last opened; the OK listeners read the
	 * entered values through these fields, so opening another dialog replaces them.
	 */
	private ScrollView sv;
	private RecordEditorBuilder re;
	/**
	 * The 1-based number of the row last tapped, set in selectRecord as list position plus one and
	 * read by the dialog buttons.
	 */
	int recordToHandle;

	private ListView prgList;
	private TextView tvTitle;
	private LinearLayout llDebug;
	private TextView tvDisp;
	private TextView tvX;
	private TextView tvY;
	private TextView tvZ;
	private TextView tvT;
	private Button btndba;
	private Button btndbb;
	private Button btnPgDn;
	private Button btnPgUp;

	private static final int MENU_TOGGLE_MODE = 0;
	private static final int MODE_DEBUG = 1;
	private static final int MODE_EDIT = 2;
	/**
	 * Starts in edit mode; onCreate applies it through setMode once the mode-dependent views are
	 * found.
	 */
	private int currentMode = MODE_EDIT;

	private boolean _logging;
	private Calculator calc;
	SQLiteDatabase db;
	private int prgId;
	private boolean _renamed = false;
	/**
	 * Working copy of the lines, 0-based, so displayed line n is prog.get(n - 1); edits change
	 * only this list until Save.
	 */
	private ArrayList<ProgrammeLine> prog;
	/**
	 * Created anew each time debug mode is entered and null before the first switch.
	 */
	private RunProgramme runner;
	/**
	 * 1-based line number marked "--> " by the last step, so its marker can be removed on the next
	 * step. 0 means no line is marked.
	 */
	private int oldPrgLine = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_logging = Prefs.getLogging(this);

		// The layout must be set before any findViewById, and prgList must be found before
		// showProgramme sets its adapter.
		setContentView(R.layout.editdebugprg);
		_funcData = new SQLHelper(this);
		db = _funcData.getReadableDatabase();

		prgList = (ListView) findViewById(R.id.dbLVList);
		prgList.setFocusable(false);

		Bundle extras = getIntent().getExtras();
		// Without an extras bundle nothing is loaded and the list gets no adapter.
		if (extras != null) {
			prgId = extras.getInt("prg");
			Utils.logD("loading programme with id = " + prgId, _logging);
			prog = _funcData.getProgrammeList(db, prgId);
			Utils.logD(prog.size() + " lines loaded", _logging);
			showProgramme();
			db.close();
		}

		tvTitle = (TextView) findViewById(R.id.dbTitle);

		tvDisp = (TextView) findViewById(R.id.dbdisp);
		llDebug = (LinearLayout) findViewById(R.id.lldebug);
		tvX = (TextView) findViewById(R.id.dbx);
		tvY = (TextView) findViewById(R.id.dby);
		tvZ = (TextView) findViewById(R.id.dbz);
		tvT = (TextView) findViewById(R.id.dbt);

		btndba = (Button) findViewById(R.id.dba);
		btndba.setOnClickListener(this);
		btndbb = (Button) findViewById(R.id.dbb);
		btndbb.setOnClickListener(this);
		btnPgDn = (Button) findViewById(R.id.dbPgDn);
		btnPgDn.setOnClickListener(this);
		btnPgUp = (Button) findViewById(R.id.dbPgUp);
		btnPgUp.setOnClickListener(this);

		// Runs only after every view that setMode changes has been looked up.
		setMode(currentMode);

		Utils.logD("Try to load prefs.", _logging);
		// The calculator state comes from the same "hp41" preferences whose editor onPause passes
		// to calc.close.
		calc = new Calculator(getApplication().getSharedPreferences("hp41", Activity.MODE_PRIVATE), this, db);
		Utils.logD("Prefs. loaded", _logging);
		refreshDisplay();

	}

	@Override
	public void onPause() {
		super.onPause();
		calc.close(getApplication().getSharedPreferences("hp41", Activity.MODE_PRIVATE).edit());
	}

	public void onClick(View v) {
		int key = v.getId();

		switch (key) {
		case R.id.dbPgDn:
			// TODO implement page down
			break;
		}

		// The same button ids mean different actions per mode: dba steps or saves, and dbb acts
		// only in debug mode.
		if (currentMode == MODE_DEBUG) {

			switch (key) {
			case R.id.dba:
				// Clear the old marker first, then mark and remember the line after the step, so
				// the next step can remove the marker again.
				deHighlightLine(oldPrgLine);
				Utils.logD("Line before sst: " + runner.lineNo, _logging);
				runner.sst();
				Utils.logD("Line after sst: " + runner.lineNo, _logging);
				oldPrgLine = runner.lineNo;
				highlightLine(runner.lineNo);
				refreshDisplay();
				break;
			case R.id.dbb:
				deHighlightLine(oldPrgLine);
				// Same order as SST: unmark the old row before bst moves lineNo, then record and
				// mark the new line.
				runner.bst();
				oldPrgLine = runner.lineNo;
				highlightLine(runner.lineNo);
				refreshDisplay();
				break;
			}
		} else {
			switch (key) {
			case R.id.dba:
				// A writable handle is opened just for the save and closed afterwards, whatever
				// the result.
				db = _funcData.getWritableDatabase();
				boolean res;
				if (_renamed) {
					res = _funcData.saveProgrammeAs(db, prog);
				} else {
					res = _funcData.saveProgramme(db, prog, prgId);
				}
				db.close();
				// Both save calls report success as a boolean; only false shows an error, and prog
				// is kept in memory either way.
				if (!res) {
					Utils.showMessage(getText(R.string.Error).toString(), getText(R.string.SaveError).toString(), this);
				}
				break;

			}
		}
	}

	/**
	 * Refresh the display with values from the calculator registers.
	 */
	private void refreshDisplay() {
		// The main display shows X, the same value as the X row of the stack.
		tvDisp.setText(calc.x.toString());
		tvX.setText(calc.x.toString());
		tvY.setText(calc.y.toString());
		tvZ.setText(calc.z.toString());
		tvT.setText(calc.t.toString());
	}

	/**
	 * Works from runner.lineNo rather than the argument; lineNo is 1-based, so its list position
	 * is lineNo - 1.
	 */
	private void highlightLine(int line) {
		Utils.logD("Highlighting programme line: " + runner.lineNo, _logging);
        
		// getChildAt covers only the rows currently laid out, so a line scrolled off screen gets
		// no marker and the method returns early.
		int firstPosition = prgList.getFirstVisiblePosition();
        int lastPosition = prgList.getLastVisiblePosition();
        Utils.logD("First position: " + firstPosition, _logging);
        Utils.logD("Last position: " + lastPosition, _logging);
        
        // Check if we can see runner.lineNo on screen
        if (runner.lineNo-1 < firstPosition || runner.lineNo-1 > lastPosition) {
        	return;
        }
        
        // Child views are indexed from the first visible row. Example: first visible position 10
        // and lineNo 14 give position 13 and child index 3.
        View view = prgList.getChildAt(runner.lineNo - 1 - firstPosition);
        TextView lno = (TextView) view.findViewById(R.id.LINENO);
        String lineno = (String)lno.getText();
        TextView prgLine = (TextView) view.findViewById(R.id.PRGLINE);
        String lineStr = (String)prgLine.getText();
        // The marker changes only the row's text view, not prog, so a rebuild by showProgramme
        // drops it.
        prgLine.setText("--> "+lineStr);
		Utils.logD("Highligting line: " + lineno + " " + lineStr, _logging);
	}

	private void deHighlightLine(int line) {
        // Works from oldPrgLine rather than the argument; with oldPrgLine 0 the position -1 lies
        // before any visible row, so it returns at once.
        int firstPosition = prgList.getFirstVisiblePosition();
        int lastPosition = prgList.getLastVisiblePosition();
		Utils.logD("Dehighlighting programme line: " + oldPrgLine, _logging);
        // Check if we can see oldPrgLine on screen
        if (oldPrgLine-1 < firstPosition || oldPrgLine-1 > lastPosition) {
        	return;
        }
        
        View view = prgList.getChildAt(oldPrgLine - 1 - firstPosition);
        TextView lno = (TextView) view.findViewById(R.id.LINENO);
        TextView prgLine = (TextView) view.findViewById(R.id.PRGLINE);
        String lineStr = (String)prgLine.getText();
        String lineno = (String)lno.getText();
        // Only an existing "--> " prefix is stripped, so an unmarked row keeps its text.
        if (lineStr.startsWith("--> ")) {
        	prgLine.setText(lineStr.substring(4));
        }
		Utils.logD("Dehighligting line: " + lineno + " " + lineStr, _logging);
	}

	private void toggleMode() {
		if (currentMode == MODE_EDIT) {
			currentMode = MODE_DEBUG;
			// Debug runs the lines as shown, edits included, on the screen's calculator.
			runner = new RunProgramme();
			// Each entry into debug builds a fresh runner from the current list, so lines inserted
			// or deleted while editing are picked up on the next switch.
			runner.initialise(calc, this, db, prog.toArray(new ProgrammeLine[0]));
		} else {
			currentMode = MODE_EDIT;
		}
		setMode(currentMode);

	}

	/**
	 * Only the two mode constants are handled; any other value leaves every view as it was.
	 */
	private void setMode(int mode) {
		switch (mode) {
		case MODE_DEBUG:
			tvTitle.setText("Debug");
			btndba.setText("SST");
			btndbb.setText("BST");
			btndbb.setVisibility(View.VISIBLE);
			btnPgDn.setVisibility(View.VISIBLE);
			btnPgUp.setVisibility(View.VISIBLE);
			tvDisp.setVisibility(View.VISIBLE);
			llDebug.setVisibility(View.VISIBLE);

			break;
		case MODE_EDIT:
			// Edit mode hides the stack, display and paging views with GONE, so they take no
			// layout space, and turns dba into Save.
			tvTitle.setText(getText(R.string.Edit));
			btndba.setText(getText(R.string.Save));
			btndbb.setVisibility(View.GONE);
			btnPgDn.setVisibility(View.GONE);
			btnPgUp.setVisibility(View.GONE);
			tvDisp.setVisibility(View.GONE);
			llDebug.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Rebuilds the whole adapter on each call, so every edit, insert or delete renumbers all rows
	 * and drops any debug marker.
	 */
	private void showProgramme() {
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		NumberFormat nf = NumberFormat.getInstance();
		// Line numbers are padded to three digits, so index 0 shows as "001".
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);

		int lines = prog.size();
		for (int i = 0; i < lines; i++) {
			ProgrammeLine line = prog.get(i);
			String lineno = nf.format(i + 1);
			String name = line.getCmd();
			Boolean ind = line.isIndirect();
			Boolean dot = line.isDot();
			String argS = line.getsArg();
			String argI;
			// iArg is optional; an empty string marks it as absent so it is left out of the row
			// text.
			if (line.getiArg() != null) {
				argI = line.getiArg().toString();
			} else {
				argI = "";
			}
			// The flags are Boolean objects and may be null, which counts as false. Example: cmd
			// STO with only iArg 5 becomes "STO 5".
			if (ind != null && ind) {
				name += " IND ";
			}
			if (dot != null && dot) {
				name += " ST";
			}
			if (argS != null) {
				name += " " + argS;
			}
			if (!argI.equals("")) {
				name += " " + argI;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("lineno", lineno);
			map.put("line", name);
			mylist.add(map);
		}
		// The keys lineno and line map to the row's LINENO and PRGLINE views, which highlightLine
		// and deHighlightLine later read back.
		SimpleAdapter adapter = new SimpleAdapter(this, mylist, R.layout.prglinerow, new String[] { "lineno", "line" }, new int[] { R.id.LINENO,
				R.id.PRGLINE });
		prgList.setAdapter(adapter);
		prgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Taps are ignored in debug mode, so prog cannot change while a runner steps
				// through its lines.
				if (currentMode == MODE_EDIT) {
					selectRecord(position);
				}
			}
		});
	}

	private void selectRecord(final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);
		// Turns the 0-based list position into the 1-based line number that all three actions
		// take; Insert adds a line below the chosen one.
		recordToHandle = position + 1;
		builder.setMessage("Edit or delete line " + nf.format(position + 1) + "\nor insert new line below").setCancelable(true).setPositiveButton(
				"Edit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						editLine(recordToHandle);
					}
				}).setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				deleteLine(recordToHandle);
			}
		}).setNegativeButton("Insert", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				insertLine(recordToHandle);
			}
		}).setTitle("Edit, delete or insert line");
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The parameter is the 1-based line number, so the line changed in place is
	 * prog.get(recordToHandle - 1).
	 */
	private void editLine(final int recordToHandle) {
		final Dialog dial = new Dialog(this);
		dial.setContentView(R.layout.line_editor);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);
		dial.setTitle("Edit programme line " + nf.format(recordToHandle));
		LinearLayout ll = (LinearLayout) dial.findViewById(R.id.LineEditor);
		re = new RecordEditorBuilder(prog.get(recordToHandle - 1).getListOfFields(), this);
		re.setFieldNameWidth(200);
		re.setTreatEmptyFieldsAsNull(true);

		sv = re.getScrollView();

		// modify the scroll view to include a combobox for the cmd field
		// find the view where the cmd 2001 is stored
		LinearLayout llCmd = (LinearLayout) sv.findViewById(2001); // the LL which holds the row with the cmd field
		Utils.logD("llCmd: " + llCmd, _logging);
		// add a Spinner for the cmd field
		Spinner sp = new Spinner(this);
		// setup the spinner
		db = _funcData.getReadableDatabase();
		// The spinner's choices are the function names from the database, read through a handle
		// opened and closed here.
		String[] cmds = _funcData.getFunctions(db);
		db.close();
		ArrayAdapter<String> adapterCmd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cmds);
		adapterCmd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapterCmd);

		// attach to view
		llCmd.addView(sp);
		ll.addView(sv);
		// OK button
		Button btnOK = new Button(this);
		btnOK.setText("OK");
		btnOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btnOK) {
					// checkInput returns null when every field is valid; otherwise its message is
					// shown and the dialog stays open.
					String msg = re.checkInput(sv);
					if (msg == null) {
						Utils.logD("Record edited; " + recordToHandle, _logging);
						// The field values are applied before the command, so a non-empty spinner
						// choice replaces whatever cmd setValues set.
						prog.get(recordToHandle - 1).setValues(re.getEditedData(sv));
						String newCmd = sp.getSelectedItem().toString();
						// update cmd unless none is selected
						if (!newCmd.equals("")) {
							prog.get(recordToHandle - 1).setCmd(newCmd);
						}
						Utils.logD("spinner: " + sp.getSelectedItem().toString(), _logging);
						if (recordToHandle == 1) {
							_renamed = true;
						}
						dial.dismiss();
						showProgramme();
					} else {
						Utils.showException(msg, sv.getContext());
					}
				}
			}
		});
		// Cancel button
		Button btnCancel = new Button(this);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btnCancel) {
					dial.dismiss();
				}
			}
		});
		// Layout for buttons
		LinearLayout llButtons = new LinearLayout(this);
		llButtons.setOrientation(LinearLayout.HORIZONTAL);
		llButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llButtons.addView(btnOK);
		llButtons.addView(btnCancel);
		ll.addView(llButtons);
		dial.show();
	}

	private void deleteLine(final int position) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);
		recordToHandle = position + 1;
		builder.setMessage("Delete line " + nf.format(position) + "?").setCancelable(true).setPositiveButton(getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Removing shifts every later line up by one; showProgramme then renumbers
						// them.
						prog.remove(position - 1);
						showProgramme();
					}
				}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setTitle("Delete line");
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void insertLine(final int recordToHandle) {
		final Dialog dial = new Dialog(this);
		dial.setContentView(R.layout.line_editor);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);
		dial.setTitle("Insert programme line " + nf.format(recordToHandle + 1));
		LinearLayout ll = (LinearLayout) dial.findViewById(R.id.LineEditor);
		// This line only seeds the editor with the new line number; OK builds a fresh
		// ProgrammeLine from the entered values.
		ProgrammeLine line = new ProgrammeLine();
		line.setLineNo(recordToHandle + 1);
		re = new RecordEditorBuilder(line.getListOfFields(), this);
		re.setFieldNameWidth(75);
		re.setTreatEmptyFieldsAsNull(true);

		sv = re.getScrollView();
		ll.addView(sv);
		// OK button
		Button btnOK = new Button(this);
		btnOK.setText("OK");
		btnOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btnOK) {
					String msg = re.checkInput(sv);
					if (msg == null) {
						ProgrammeLine line = new ProgrammeLine();
						line.setValues(re.getEditedData(sv));
						// prog.add shifts the following lines down by one, and when the last line
						// was tapped the new line is appended at the end.
						prog.add(recordToHandle, line);
						Utils.logD("Record inserted; " + (recordToHandle + 1), _logging);
						dial.dismiss();
						showProgramme();
					} else {
						Utils.showException(msg, sv.getContext());
					}
				}
			}
		});
		// Cancel button
		Button btnCancel = new Button(this);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v == btnCancel) {
					dial.dismiss();
				}
			}
		});
		// Layout for buttons
		LinearLayout llButtons = new LinearLayout(this);
		llButtons.setOrientation(LinearLayout.HORIZONTAL);
		llButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llButtons.addView(btnOK);
		llButtons.addView(btnCancel);
		ll.addView(llButtons);
		dial.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single item whose id MENU_TOGGLE_MODE is matched in onOptionsItemSelected; its label
		// stays Debug in both modes.
		menu.add(Menu.NONE, MENU_TOGGLE_MODE, Menu.NONE, R.string.Debug);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (MENU_TOGGLE_MODE):
			toggleMode();
			break;
		}
		return false;
	}

}
