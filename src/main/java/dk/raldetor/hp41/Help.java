/*
 * Lists the calculator functions stored in the funcs table as fixed-width text lines, each with
 * its argument and an implemented flag. Two buttons flip the flags funcimpl and funcmiss, which
 * decide whether implemented and missing functions are listed. Every click relabels its button,
 * clears the output and runs a fresh query through getFuncs and showFuncs. The database helper is
 * created in onCreate and closed in onDestroy.
 */
package dk.raldetor.hp41;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class Help extends Activity implements View.OnClickListener {
	SQLHelper funcData;
	TextView output;
	ScrollView scroll;
	TableLayout table;
    TextView vers;
    /**
     * Both filters start on, so the first listing shows every function whose impl is 0 or 1.
     */
    Boolean funcimpl = true;
    Boolean funcmiss = true;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        Button btnimp = ( Button ) findViewById(R.id.impfunc);
        btnimp.setOnClickListener(this);
        Button btnmiss = ( Button ) findViewById(R.id.missfunc);
        btnmiss.setOnClickListener(this);
        
        output = ( TextView ) findViewById( R.id.output );
        vers = ( TextView ) findViewById( R.id.version );
        scroll = ( ScrollView ) findViewById( R.id.ScrollView );
        table = ( TableLayout ) findViewById( R.id.table );
        
        funcData = new SQLHelper(this);
        Cursor cursor = getFuncs();
        showFuncs(cursor);
    }
    
    public void onClick(View v) {
    	
    	int id = v.getId();

    	switch (id) {
    	case R.id.impfunc:
    		Button butimp = (Button)findViewById(R.id.impfunc);
    		funcimpl = !funcimpl;
    		// The label is chosen from the flag's new value, after the flip.
    		if (funcimpl) {
    			butimp.setText(getString(R.string.ShowImplemented));
    		} else {
    			butimp.setText(getString(R.string.HideImplemented));
    		}
    		break;
    	case R.id.missfunc:
    		Button butmiss = (Button)findViewById(R.id.missfunc);
    		funcmiss = !funcmiss;
    		if (funcmiss) {
    			butmiss.setText(getString(R.string.ShowMissing));
    		} else {
    			butmiss.setText(getString(R.string.HideMissing));
    		}
    		break;
    	}

    	( (TextView)findViewById(R.id.output) ).setText("");
    	// The output is cleared first because showFuncs appends to it, and the query runs again on
    	// each click.
    	Cursor cursor = getFuncs();
        showFuncs(cursor);
        
    }

	@Override
	public void onDestroy() {
		funcData.close();
		super.onDestroy();
	}

	private Cursor getFuncs() {
		SQLiteDatabase db = funcData.getReadableDatabase();
		Cursor cursor = db.query("funcs", null, null, null, null, null, null);
		// The activity manages the cursor's lifecycle, so callers do not close it; each click adds
		// another managed cursor.
		startManagingCursor(cursor);		
		return cursor;
    }
    
    private void showFuncs(Cursor cursor) {
    	// Stuff them all into a big string
    	StringBuilder ret = new StringBuilder("");
		TableLayout tab = (TableLayout)findViewById(R.id.table);
		// When the layout has no R.id.table view only the database version is shown; otherwise
		// each call adds one more row titled "title" to that table.
		if (tab == null) {
			vers.setText(getString(R.string.DBVers)+" "+funcData.VERSION);
		} else {
			TableLayout table = new TableLayout(this);
			table.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			
			TableRow tr0 = new TableRow(this);
			tr0.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			TextView title = new TextView(this);
			title.setText("title");
			tr0.addView(title);
			tab.addView(tr0);
			
		}
    	
    	while (cursor.moveToNext()) {
    		String implt = getString(R.string.N);
    		// Columns are read by position: 4 is the name, 11 the argument, 5 the description and
    		// 8 the implemented flag.
    		String func = cursor.getString(4);
    		String arg = cursor.getString(11);
    		String descr = cursor.getString(5);
    		int impl = cursor.getInt(8);
    		if (impl == 1){
    			implt = getString(R.string.Y);
    		}
    		// An argument of "0" is shown as "-".
    		if (arg.equals("0")) {
    			arg = "-";
    		}
    		// Name padded to six and argument to three characters. Example: name SIN, arg "0",
    		// impl 1 gives "SIN    -   Y " followed by the description.
    		String line = String.format("%-6s %-3s %1s %s\n", func, arg, implt, descr);
    		// A row whose impl is neither 0 nor 1 matches neither branch and is never listed.
    		if ((impl == 1) && funcimpl) {
    			ret.append(line);	
    		} else if ((impl == 0) && funcmiss){
    			ret.append(line);
    		}
    	}
    	
    	// Display the string.
    	output.append(ret);
    	
    }

}
