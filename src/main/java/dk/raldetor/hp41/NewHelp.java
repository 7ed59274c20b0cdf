/*
 * Shows a list of functions read from the funcs table, each marked as implemented or not, with two
 * buttons that toggle whether implemented and missing functions are listed. onCreate opens the
 * database, shows its version, then loads and fills the list. Each button click flips its flag,
 * relabels the button and reloads through the same getFuncs and showFuncs steps, which read both
 * flags to filter rows.
 */
package dk.raldetor.hp41;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewHelp extends Activity implements OnClickListener {

	SQLHelper funcData;
	SQLiteDatabase db;
	/**
	 * Both flags start true, so implemented and missing functions are listed at first.
	 */
	private Boolean funcimpl = true;
	private Boolean funcmiss = true;
	private TextView vers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplist);
		Button btnimp = (Button) findViewById(R.id.impfunc);
		btnimp.setOnClickListener(this);
		Button btnmiss = (Button) findViewById(R.id.missfunc);
		btnmiss.setOnClickListener(this);
		vers = (TextView) findViewById(R.id.version);

		funcData = new SQLHelper(this);
		db = funcData.getReadableDatabase();
		vers.setText(getString(R.string.DBVers) + " " + funcData.VERSION);
		Cursor cursor = getFuncs();

		showFuncs(cursor);

		cursor.close();
		db.close();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.impfunc:
			Button butimp = (Button) findViewById(R.id.impfunc);
			funcimpl = !funcimpl;
			if (funcimpl) {
				butimp.setText(getString(R.string.ShowImplemented));
			} else {
				butimp.setText(getString(R.string.HideImplemented));
			}
			break;
		case R.id.missfunc:
			Button butmiss = (Button) findViewById(R.id.missfunc);
			funcmiss = !funcmiss;
			if (funcmiss) {
				butmiss.setText(getString(R.string.ShowMissing));
			} else {
				butmiss.setText(getString(R.string.HideMissing));
			}
			break;
		default:
			break;

		}
		// The list is rebuilt from a fresh query after every click, so the changed flag takes
		// effect at once.
		Cursor cursor = getFuncs();

		showFuncs(cursor);

		cursor.close();
	}

	private void showFuncs(Cursor cursor) {
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		ListView list = (ListView) findViewById(R.id.LVList);
		while (cursor.moveToNext()) {
			String func = cursor.getString(0);
			String arg = cursor.getString(1);
			int impl = cursor.getInt(2);
			String desc = cursor.getString(3);

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("func", func);
			// An arg of "0" leaves the arg key out, so SimpleAdapter shows an empty text for that
			// row's arg.
			if(!arg.equals("0"))
			map.put("arg", arg);
			if (impl == 1) {
				map.put("impl", "y");
			} else
				map.put("impl", "n");
			map.put("desc", desc);
			// A row is kept only when impl is 1 and implemented ones are shown, or impl is 0 and
			// missing ones are shown; any other impl value is dropped.
			if (impl == 1 && funcimpl)
				mylist.add(map);
			else if (impl == 0 && funcmiss)
				mylist.add(map);

		}
		// Keys and view ids pair by position, so func goes to DATETIME, arg to VAL, impl to TYPE
		// and desc to TIME.
		SimpleAdapter adapter = new SimpleAdapter(this, mylist,
				R.layout.helprow, new String[] { "func", "arg", "impl", "desc" },
				new int[] { R.id.DATETIME, R.id.VAL, R.id.TYPE, R.id.TIME});
		list.setAdapter(adapter);

	}

	private Cursor getFuncs() {
		SQLiteDatabase db = funcData.getReadableDatabase();
		// showFuncs reads columns by index 0 to 3, so this order must stay in step with it.
		String[] fields = { "func", "arg", "emplemented", "description" };
		Cursor cursor = db.query("funcs", fields, null, null, null, null, "func",
				null);
		// startManagingCursor ties the cursor to the activity lifecycle.
		startManagingCursor(cursor);
		return cursor;
	}

}
