/*
 * Lists stored programmes with their line counts and lets the user open, delete, export or create
 * one. getProgrammes joins programs with prglines grouped by name, and showProgrammes turns the
 * rows into list items; this runs on create, after a delete and each time the window regains
 * focus, so changes made in the editor screen show up on return. A tap looks up the _id at the
 * same position in a name-ordered query and keeps it in recordToHandle, which the dialog buttons
 * then act on. The options menu opens a dialog that creates a programme holding a LBL line and an
 * END line.
 */
package dk.raldetor.hp41;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import dk.raldetor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Programmes extends Activity {

    private SQLiteDatabase db;

    private SQLHelper funcData;

    private Context _cont;

    private boolean _logging;

    private ListView list;

    private static final int MENU_NEWPROGRAMME = Menu.FIRST;

    /**
     * Shared between selectRecord and the dialog button callbacks, which read it only when a
     * button is clicked.
     */
    private int recordToHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	_cont = this;
	_logging = Prefs.getLogging(_cont);
	Utils.logD("Programmes onCreate", _logging);
	setContentView(R.layout.prglist);
	Utils.logD("Programmes hp41: " + hp41.class.toString(), _logging);
	if(hp41.funcData != null)
		Utils.logD("Programmes funcData: " + hp41.funcData.toString(), _logging);
	list = (ListView) findViewById(R.id.LVList);
	funcData = new SQLHelper(this);
	Cursor cursor = getProgrammes();
	showProgrammes(cursor);
	cursor.close();
    }
    
    @Override
    public void onDestroy() {
	Utils.logD("Programes onDestroy", _logging);
	super.onDestroy();
    }
    /**
     * Regaining focus, as on return from the editor, reloads the list so added or removed lines
     * are counted again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) { 
        Utils.logD("Programmes onWindowFocusChanged: " + hasFocus, _logging);
        if (hasFocus) {
            Cursor cursor = getProgrammes();
            showProgrammes(cursor);
            cursor.close();
           
        } 
    }

    private void showProgrammes(Cursor cursor) {
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	while (cursor.moveToNext()) {
	    String name = cursor.getString(0);
	    int lines = cursor.getInt(1);
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("name", name);
	    // The count is turned into a string because SimpleAdapter is given a map of String values.
	    map.put("lines", "" + lines);
	    mylist.add(map);
	}
	SimpleAdapter adapter = new SimpleAdapter(this, mylist,
		R.layout.prgrow, new String[] { "name", "lines" }, new int[] {
			R.id.PRGNAME, R.id.PRGLINES });
	list.setAdapter(adapter);

	// The click listener is set again on every refresh, replacing the previous one.
	list.setOnItemClickListener(new OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v,
		    int position, long id) {
		selectRecord(position);
	    };
	});
    }

    private void selectRecord(final int position) {
	String[] fields = { "_id" };
	db = funcData.getReadableDatabase();
	// The list is ordered by name too, so the tapped position picks the matching row here; the
	// third item reads the _id of the third programme by name.
	Cursor cursor = db.query("programs", fields, null, null, null, null,
		"name", null);
	cursor.moveToPosition(position);
	// The id is stored in the field because the button callbacks run after this method has
	// returned and the cursor is closed.
	recordToHandle = cursor.getInt(0);
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder
		.setMessage(getString(R.string.ShowOrDelete))
		.setCancelable(true)
		.setPositiveButton(getString(R.string.ShowEdit),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int id) {
				dialog.cancel();
				debugEditProgramme(recordToHandle);
			    }
			})
		.setNegativeButton(getString(R.string.Delete),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int id) {
				dialog.cancel();
				deleteProgramme(recordToHandle);
			    }
			}).setTitle(getString(R.string.ShowOrDeleteProgramme))
		.setNeutralButton("Export",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
						int id) {
			    	dialog.cancel();
					exportProgramme(recordToHandle);
				    }
			});
		    AlertDialog alert = builder.create();
		    alert.show();

	cursor.close();
	db.close();
    }

	private void exportProgramme(int recordToHandle) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	    path += "/a41";
	    
	    // Creates the a41 folder under external storage when it is absent; if it is missing and
	    // mkdir fails, an error is shown and nothing is exported.
	    if (!new File(path).exists() && !new File(path).mkdir()) {
		    Utils.showException(getString(R.string.CouldNotCreate)
			    + ": " + path, this);
		}else{
	    SQLiteDatabase db = funcData.getReadableDatabase();
		funcData.exportProgramme(db, recordToHandle);
		db.close();
		}
		
	}

	private void debugEditProgramme(int recordToHandle) {
        Intent intent = new Intent(this, DebugEditProgramme.class);
        // The editor receives the record id under the extra key prg.
        intent.putExtra("prg", recordToHandle);
        startActivity(intent); 
		
	}

    private void deleteProgramme(int recToHandle) {
	SQLiteDatabase db = funcData.getReadableDatabase();
	// Lines are deleted before the programme row, so no prglines row is left pointing at a removed
	// _id.
	String sql = "delete from prglines where prgid = " + recToHandle;
	db.execSQL(sql);
	sql = "delete from programs where _id = " + recToHandle;
	db.execSQL(sql);
	Cursor cursor = getProgrammes();
	showProgrammes(cursor);
	cursor.close();
	db.close();
    }

    private Cursor getProgrammes() {
	SQLiteDatabase db = funcData.getReadableDatabase();
	// The left outer join keeps programmes that have no lines, and count(prgid) skips the NULLs
	// this produces, so such a programme shows 0 lines.
	String sql = "SELECT name, count(prgid) FROM programs p left outer join prglines l on p._id  = l.prgid group by name order by name";
	Cursor cursor = db.rawQuery(sql, null);
	// startManagingCursor ties the cursor to the activity lifecycle.
	startManagingCursor(cursor);
	Utils.logD("Programmes " + cursor.getCount(), _logging);
	db.close();
	return cursor;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(Menu.NONE, MENU_NEWPROGRAMME, Menu.NONE,
		R.string.NewProgramme).setIcon(R.drawable.ic_menu_load);

	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Returns true for any item, including ids other than the new-programme entry.
	boolean res = true;
	switch (item.getItemId()) {
	case MENU_NEWPROGRAMME:
	    newProgramme();
	    break;
	}
	return res;
    }

    private void newProgramme() {
	final Dialog newProgrammeDialog = new Dialog(this);
	newProgrammeDialog.setContentView(R.layout.new_programme);
	newProgrammeDialog.setTitle(getText(R.string.NewProgramme));
	final EditText edNewProgramme = (EditText) newProgrammeDialog
		.findViewById(R.id.newCode);
	edNewProgramme.setHint(getText(R.string.NameHint));
	TextView tvMessage = (TextView) newProgrammeDialog
		.findViewById(R.id.newMessage);
	tvMessage.setText(getText(R.string.PrgName));
	newProgrammeDialog.show();
	final Button btnMOK = (Button) newProgrammeDialog
		.findViewById(R.id.btnMOK);
	btnMOK.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		if (v == btnMOK) {
		    // When external storage is not available nothing is created and the dialog stays open.
		    if (Utils.isSDAvailable()) {
			String prgName = edNewProgramme.getEditableText().toString();
			// A blank or all-space name shows an error and leaves the dialog open for another try.
			if (prgName.trim().equals("")) {
			    Utils.showMessage((String) getText(R.string.Error),
				    (String) getText(R.string.NoPrgName),
				    _cont);
			} else {
			    try {
				db = funcData.getReadableDatabase();
				int prgId = funcData.createProgramme(db, prgName.trim());
				// A name already used gives -1: nothing is added and the error below is shown.
				if (prgId == -1)
				    throw new IllegalStateException(prgName.trim());
				funcData.addPrgLine(db, prgId, 1, "LBL", false,
					false, prgName.trim(), null);
				funcData.addPrgLine(db, prgId, 2, "END", false,
					false, null, null);
				db.close();
				Utils.logD("PrgId: " + prgId + " prgName: " + prgName, _logging);
			    } catch (Exception e) {
				Utils.showMessage(getString(R.string.Error),
					getString(R.string.CouldNotCreate)
						+ " " + prgName,
					_cont);
				e.printStackTrace();
			    }
			    // The dialog closes after an attempt to create, whether it succeeded or the error
			    // message was shown.
			    newProgrammeDialog.dismiss();
			}
		    }
		    Utils.logD(
			    "Path: " + edNewProgramme.getText().toString(),
			    _logging);
		}
	    }
	});
    }
}
