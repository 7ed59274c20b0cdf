/*
 * Keeps a calculator's command table and its stored programmes in SQLite, and moves them to and
 * from text files. onCreate and rebuildDatabase run the same four steps in a fixed order: create
 * the funcs and version tables, seed them, create the programs and prglines tables, then add
 * sample programmes. Each public method takes its SQLiteDatabase from the caller. The helper
 * itself keeps only the Context, used for messages, resource strings and the export helper, plus a
 * logging flag. A programme is found by name to get its _id, and its lines are then read, replaced
 * or deleted by prgid.
 */
package dk.raldetor.hp41;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import dk.raldetor.hp41.types.Function;
import dk.raldetor.hp41.types.ProgrammeLine;
import dk.raldetor.hp41.types.UserFunction;
import dk.raldetor.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Database helper holding the calculator functions (table funcs) and the
 * stored programs (table programs with its lines in table prglines, where
 * prgid refers to the _id in the programs table)
 */
public class SQLHelper extends SQLiteOpenHelper {
	// release & db versions
	final public String VERSION = "1.3.2";
	/**
	 * Passed to SQLiteOpenHelper. When an installed database carries a lower number, the framework
	 * calls onUpgrade with both numbers, and only an old version of 1 produces a statement there.
	 */
	private static final int DATABASE_VERSION = 1;

	// boolean fields
	private static final String BOOL = "bool"; 

	// table programs
	public static final String PRGTABLE = "programs"; // table for programs
	/**
	 * Text column of funcs. The seed uses the codes "0", "I", "S", "SI" and "S/I", and both
	 * getFunctions lookups pass the value unchanged to Function.setArg.
	 */
	public static final String ARG = "arg"; // text name of arguments

	// PRGLINETABLE contains all lines of the programs in PRGTABLE
	public static final String PRGLINETABLE = "prglines";
	/**
	 * Column of funcs, not of prglines. getFunctions(db) lists only rows whose prog and impl are
	 * both 1, and that list is the set of programmable commands.
	 */
	public static final String PROG = "prog"; 

	// table funcs
	public static final String TABLE = "funcs"; // table for functions
	// Fields
	public static final String KEYID = "keyid";
	/**
	 * SHIFT and USER hold 0 or 1. The Boolean arguments of getFunctions and asn are turned into
	 * these integers before they are put into the SQL.
	 */
	public static final String SHIFT = "shift";
	public static final String USER = "user";
	public static final String FUNC = "func"; // text name of function
	public static final String DESCR = "description"; // description of function
	/**
	 * Stored and returned as an int. The seed uses 0, 1 and 2, and nothing in this class branches
	 * on the value.
	 */
	public static final String TYPE = "type"; // keystroke or prog command
	/**
	 * The string is the actual column name in database files already created, so changing its
	 * spelling would make every query on it fail against those databases.
	 */
	public static final String IMPL = "emplemented"; // Alpha version: is
	// implemented
	// in function
	public static final String INDIRECT = "indirect"; // function can take
	// indirect addresses

	// table version
	public static final String VERTABLE = "version";

	/**
	 * Read once in the constructor, so a change to the logging preference applies only to helpers
	 * created afterwards.
	 */
	private boolean _logging;

	private static final String DATABASE_NAME = "mh.sqlite";

	/**
	 * Used for resource strings and message dialogs in asn, loadProgramme and oldexportProgramme,
	 * and handed to DBProgramImportExport. It is held for the helper's whole lifetime.
	 */
	private Context cont;

	public SQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		cont = context;
		_logging = Prefs.getLogging(cont);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createFuncTables must run before fillFuncTable, because the seed starts with an insert
		// into the version table. createPrgTables must run before addTestPrg, which needs the
		// programs table and its unique name index.
		createFuncTables(db);
		fillFuncTable(db);
		createPrgTables(db);		
		addTestPrg(db);
	}

	public void initialize() {
	}

	/**
	 * Writes each row with user = 1 as a line keyid;shift;func into a41/<name>.usr under external
	 * storage. For example, SIN assigned by asn to key 11 unshifted becomes 11;0;SIN. The a41
	 * directory must already exist; otherwise createNewFile throws, and the IOException is only
	 * logged.
	 */
	public boolean exportUserKeys(SQLiteDatabase db, String name) {
		testDb();
		boolean ret = false;
		String sql = "SELECT  keyid, shift, func FROM " + TABLE
				+ " where user = 1";
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		path = path + "/" + "a41";
		File a41file = new File(path + "/", name + ".usr");
		FileOutputStream fOut;
		try {
			// createNewFile creates the file only when it is absent. An existing file is truncated
			// when the FileOutputStream opens it.
			a41file.createNewFile();
			fOut = new FileOutputStream(a41file);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				bos.write((cursor.getString(0) + ";"
						+ cursor.getString(1) + ";"
						+ cursor.getString(2) + "\n").getBytes());
			}
			cursor.close();
			bos.close();
		} catch (IOException e) {
			Utils.logD(e.getLocalizedMessage(), _logging);
		}

		return ret;
	}

	public boolean importUserKeys(SQLiteDatabase db) {
		testDb();
		boolean ret = false;
		String sql = "SELECT  keyid, shift, func FROM " + TABLE
				+ " where user = 1";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {

		}
		return ret;
	}

	/**
	 * Builds funcs with one column per constant above, the one-row version table, and indexes on
	 * keyid and func that serve the two getFunctions lookups. It is called from onCreate and
	 * rebuildDatabase, before fillFuncTable.
	 */
	private void createFuncTables(SQLiteDatabase db) {
		testDb();
		String sql = "create table " + TABLE + "( "
				+ "_id integer primary key autoincrement, "
				+ KEYID + " integer, " + SHIFT + " integer, " + USER
				+ " integer, " + FUNC + " text nut null, " + DESCR + " text, "
				+ PROG + " integer, " + TYPE + " integer, " + IMPL
				+ " integer, " + BOOL + " integer, " + INDIRECT + " integer, "
				+ ARG + " text);";
		db.execSQL(sql);
		Utils.logD("onCreate: " + sql, _logging);

		// Holds a single row with VERSION, inserted at the start of fillFuncTable.
		sql = "create table " + VERTABLE + " (version text);";
		db.execSQL(sql);

		sql = "create index idx" + KEYID + " on " + TABLE + " (" + KEYID
				+ ");";
		db.execSQL(sql);
		sql = "create index idx" + FUNC + " on " + TABLE + " (" + FUNC + ");";
		db.execSQL(sql);
	}

	/**
	 * Creates programs, keyed by an autoincrement _id, and prglines. Each prglines row carries its
	 * programme's _id in prgid, plus the line number, command and argument fields written by
	 * addPrgLine.
	 */
	private void createPrgTables(SQLiteDatabase db) {
		testDb();
		String sql = "create table " + PRGTABLE + " ( "
				+ "_id integer primary key autoincrement, " + "name text);";
		db.execSQL(sql);
		sql = "create table " + PRGLINETABLE + " ( " + "prgid integer, "
				+ "lineno integer, "
				+ "cmd text, " + "indirect integer, " + "dot integer, "
				+ "args text, " + "argi integer, "
				+ "FOREIGN KEY (prgid) REFERENCES " + PRGTABLE + "(_id));";
		db.execSQL(sql);
		Utils.logD("onCreate: " + sql, _logging);

		// The unique index on name makes a second insert of the same name throw in
		// createProgramme, which then returns -1. saveProgrammeAs and loadProgramme rely on that
		// to refuse duplicate names.
		sql = "create unique index idxprgname on " + PRGTABLE + " (name);";
		db.execSQL(sql);
		// Serves the prgid lookups in getProgramme, getProgrammeList, saveProgramme and
		// deleteProgram.
		sql = "create index idxline on " + PRGLINETABLE + " (prgid, lineno);";
		db.execSQL(sql);
	}

	/**
	 * Upgrading database.
	 * 
	 * From version 1: add a note column to funcs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		testDb();
		// Only an oldVersion of 1 yields a statement. An oldVersion other than 1 or 2 leaves sql
		// null, and the null check then skips execSQL.
		if (oldVersion < newVersion) {
			String sql = null;
			if (oldVersion == 1) {
				sql = "alter table " + TABLE + " add note text;";
			}
			if (oldVersion == 2) {
				sql = "";
			}

			Utils.logD("onUpgrade\t: " + sql, _logging);
			if (sql != null)
				db.execSQL(sql);
		}
	}

	/**
	 * Drops all four tables, prglines before programs, then repeats onCreate's four steps. Every
	 * key assignment and saved programme is lost, and the seed rows and sample programmes come
	 * back. If any step throws, the catch runs the four creation steps again from the start.
	 */
	public void rebuildDatabase(SQLiteDatabase db) {
		testDb();
		try {
			String sql = "drop table if exists " + TABLE + ";";
			db.execSQL(sql);
			sql = "drop table if exists " + VERTABLE + ";";
			db.execSQL(sql);
			sql = "drop table if exists " + PRGLINETABLE + ";";
			db.execSQL(sql);
			sql = "drop table if exists " + PRGTABLE + ";";
			db.execSQL(sql);
			createFuncTables(db);
			fillFuncTable(db);
			createPrgTables(db);
			addTestPrg(db);
		} catch (Exception e) {
			createFuncTables(db);
			fillFuncTable(db);
			createPrgTables(db);
			addTestPrg(db);
		}
	}

	public Function getFunctions(SQLiteDatabase db, int key, Boolean shift,
			Boolean user) {
		testDb();
		Function func = new Function();
		int ishift = 0;
		int iuser = 0;
		// shift and user are Boolean objects unboxed here, so a null argument throws
		// NullPointerException.
		if (shift)
			ishift = 1;
		if (user)
			iuser = 1;
		String[] colms = { FUNC, PROG, TYPE, IMPL, BOOL, INDIRECT, ARG };

		// Example: key 23 with shift false and user false matches SIN; with shift true it matches
		// ASIN. Only the first matching row is used, and no match returns null.
		Cursor cursor = db.query(TABLE, colms, KEYID + " = " + key + " and "
				+ SHIFT + " = " + ishift + " and " + USER + " = " + iuser,
				null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		func.setFunc(cursor.getString(0));
		func.setProg(cursor.getInt(1));
		func.setType(cursor.getInt(2));
		func.setImpl(cursor.getInt(3));
		func.setBool(cursor.getInt(4));
		func.setIndir(cursor.getInt(5));
		func.setArg(cursor.getString(6));

		cursor.close();

		return func;
	}

	public Function getFunctions(SQLiteDatabase db, String func) {
		testDb();
		Function function = new Function();

		String[] colms = { FUNC, PROG, TYPE, IMPL, BOOL, INDIRECT, ARG };

		// Looks a command up by name with a bound parameter. The seed gives each name one row, and
		// an unknown name returns null rather than an empty Function.
		Cursor cursor = db.query(TABLE, colms, FUNC + " = ?",
				new String[] { String.valueOf(func) }, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		function.setFunc(cursor.getString(0));
		function.setProg(cursor.getInt(1));
		function.setType(cursor.getInt(2));
		function.setImpl(cursor.getInt(3));
		function.setBool(cursor.getInt(4));
		function.setIndir(cursor.getInt(5));
		function.setArg(cursor.getString(6));

		cursor.close();

		return function;
	}

	/**
	 * Binds the named function to a key with two updates on funcs. The first clears any row
	 * already assigned (user = 1) to the same key and shift, setting its user and keyid to 0; the
	 * second moves the named row there. In the reverse order, the clearing update would also wipe
	 * the new assignment. Example: asn(db, "SIN", 11, true) first frees shifted key 11, then sets
	 * SIN's row to keyid 11, shift 1, user 1.
	 */
	public boolean asn(SQLiteDatabase db, String func, int keyid,
			boolean shifted) {
		testDb();
		Function function = getFunctions(db, func);
		if (function == null) {
			// An unknown name always returns false. The error message appears only when
			// existsProgramme also reports no programme of that name.
			if (!existsProgramme(db, func)) {
				Utils.showMessage(cont.getString(R.string.Error), cont
						.getString(R.string.noSuchFuncProg)
						+ ": " + func, cont);
			}
			return false;
		}
		int isShifted = 0;
		if (shifted) {
			isShifted = 1;
		}
		// first remove assigned keys
		String sql = "update " + TABLE + " set " + USER + " = 0, " + KEYID
				+ " = 0 where " + USER + " = 1 and " + SHIFT + " = "
				+ isShifted + " and " + KEYID + " = " + keyid;
		Utils.logD(sql, _logging);
		db.execSQL(sql);
		// Afterwards assign new key
		sql = "update " + TABLE + " set " + KEYID + " = " + keyid + ", "
				+ SHIFT + " = " + isShifted + ", " + USER + " = " + 1
				+ " where " + FUNC + " = ?;";
		Utils.logD(sql, _logging);
		db.execSQL(sql, new Object[] { func });

		return true;
	}

	private boolean existsProgramme(SQLiteDatabase db, String prgName) {
		// TODO implement that a programme now may be assigned to da key
		return false;
	}

	/**
	 * Inserts one funcs row with the arguments in the order key, shift, user, name, description,
	 * prog, type, impl, bool, indirect, arg. fillFuncTable passes them by position, so two swapped
	 * ints are stored without complaint.
	 */
	private void addFunctionRec(SQLiteDatabase db, int key, int shift,
			int user, String func, String descr, int prog, int type, int impl,
			int bool, int ind, String arg) {
		testDb();
		ContentValues values = new ContentValues();

		values.put(KEYID, key);
		values.put(SHIFT, shift);
		values.put(USER, user);
		values.put(FUNC, func);
		values.put(DESCR, descr);
		values.put(PROG, prog);
		values.put(TYPE, type);
		values.put(IMPL, impl);
		values.put(BOOL, bool);
		values.put(INDIRECT, ind);
		values.put(ARG, arg);

		db.insert(TABLE, null, values);
	}

	/**
	 * Adds four sample programmes, TEST, MTEST, FTEST and FTEST2, numbered from 1. Each opens with
	 * an LBL line whose text argument is the programme name and closes with END. It is called only
	 * right after createPrgTables, so the names are still free.
	 */
	private void addTestPrg(SQLiteDatabase db) {
		int progId = createProgramme(db, "TEST");
		testDb();
		addPrgLine(db, progId, 1, "LBL", null, null, "TEST", null);
		addPrgLine(db, progId, 2, "5", null, null, null, null);
		addPrgLine(db, progId, 3, "+", null, null, null, null);
		// Numeric arguments go in argi and text arguments in args, while indirect and dot are
		// Boolean or null. On the next line, STO carries both flags and the text argument Y;
		// getProgramme reads those flags back as true, and the null flags on other lines stay
		// null.
		addPrgLine(db, progId, 4, "STO", null, null, null, 5);
		addPrgLine(db, progId, 5, "STO", true, true, "Y", null);
		addPrgLine(db, progId, 6, "RCL", false, true, "Z", null);
		addPrgLine(db, progId, 7, "END", null, null, null, null);
		Utils.logD("Programme TEST added", _logging);

		progId = createProgramme(db, "MTEST");
		addPrgLine(db, progId, 1, "LBL", null, null, "MTEST", null);
		addPrgLine(db, progId, 2, "100", null, null, null, null);
		addPrgLine(db, progId, 3, "SQRT", null, null, null, null);
		addPrgLine(db, progId, 4, "X\u21912", null, null, null, null);
		addPrgLine(db, progId, 5, "LOG", null, null, null, null);
		addPrgLine(db, progId, 6, "10\u2191X", null, null, null, null);
		addPrgLine(db, progId, 7, "1/X", null, null, null, null);
		addPrgLine(db, progId, 8, "ACOS", null, null, null, null);
		addPrgLine(db, progId, 9, "COS", null, null, null, null);
		addPrgLine(db, progId, 10, "ATAN", null, null, null, null);
		addPrgLine(db, progId, 11, "TAN", null, null, null, null);
		addPrgLine(db, progId, 12, "ASIN", null, null, null, null);
		addPrgLine(db, progId, 13, "SIN", null, null, null, null);
		addPrgLine(db, progId, 14, "2", null, null, null, null);
		addPrgLine(db, progId, 15, "3", null, null, null, null);
		addPrgLine(db, progId, 16, "Y\u2191X", null, null, null, null);
		addPrgLine(db, progId, 17, "END", null, null, null, null);
		Utils.logD("Programme MTEST added", _logging);

		progId = createProgramme(db, "FTEST");
		addPrgLine(db, progId, 1, "LBL", null, null, "FTEST", null);
		addPrgLine(db, progId, 2, "R/S", null, null, null, null);
		addPrgLine(db, progId, 3, "100.20005", null, null, null, null);
		addPrgLine(db, progId, 4, "STO", null, null, null, 1);
		addPrgLine(db, progId, 5, "LBL", null, null, null, 1);
		addPrgLine(db, progId, 6, "ISG", null, null, null, 1);
		addPrgLine(db, progId, 7, "GTO", null, null, null, 1);
		addPrgLine(db, progId, 8, "AON", null, null, null, null);
		addPrgLine(db, progId, 9, "tEND", null, null, null, null);
		addPrgLine(db, progId, 10, "END", null, null, null, null);
		Utils.logD("Programme FTEST added", _logging);

		progId = createProgramme(db, "FTEST2");
		addPrgLine(db, progId, 1, "LBL", null, null, "FTEST2", null);
		addPrgLine(db, progId, 2, "LBL", null, null, null, 1);
		addPrgLine(db, progId, 3, "5", null, null, null, null);
		addPrgLine(db, progId, 4, "+", null, null, null, null);
		addPrgLine(db, progId, 5, "X>Y?", null, null, null, null);
		addPrgLine(db, progId, 6, "RTN", null, null, null, null);
		addPrgLine(db, progId, 7, "GTO", null, null, null, 1);
		addPrgLine(db, progId, 8, "END", null, null, null, null);
		Utils.logD("Programme FTEST2 added", _logging);
	}

	/**
	 * Inserts the name, then reads the new _id back by name, which works because names are unique.
	 * A duplicate name makes the insert throw because of the unique index, and the catch returns
	 * -1. In a fresh database the first programme gets _id 1.
	 */
	public int createProgramme(SQLiteDatabase db, String name) {
		testDb();
		int prgId = -1;
		try {
			String sql = "insert into " + PRGTABLE + " (" + "name) values (?);";
			// String.valueOf turns a null name into the text "null", so the programme is stored
			// under that name rather than as SQL NULL.
			db.execSQL(sql, new Object[] { String.valueOf(name) });
			String[] colms = { "_id" };
			Cursor cursor = db.query(PRGTABLE, colms, "name = ?",
					new String[] { String.valueOf(name) }, null, null, null);
			cursor.moveToFirst();
			prgId = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			// on failure (e.g. name already used) -1 is returned
		}
		return prgId;
	}

	/**
	 * Inserts one prglines row. A null Boolean or Integer is stored as SQL NULL, and true and
	 * false are bound as 1 and 0. These come back as the text "1" or "0" that the line readers
	 * compare against.
	 */
	public void addPrgLine(SQLiteDatabase db, int prg, int lineno, String cmd,
			Boolean indirect, Boolean dot, String args, Integer argi) {
		testDb();
		ContentValues values = new ContentValues();

		values.put("prgid", prg);
		values.put("lineno", lineno);
		values.put("cmd", cmd);
		values.put("indirect", indirect);
		values.put("dot", dot);
		values.put("args", args);
		values.put("argi", argi);

		db.insert(PRGLINETABLE, null, values);
	}

	private void fillFuncTable(SQLiteDatabase db) {
		// The version row goes in first. The remaining calls add one funcs row per command, using
		// the argument order of addFunctionRec.
		String sql = "insert into " + VERTABLE + " (version) values ('"
				+ VERSION + "');";
		db.execSQL(sql);
		// Every seed row has user 0, so getUserFunctions returns nothing until asn assigns a key.
		SQLHelper.this.addFunctionRec(db, 51, 0, 0, "-",
				"Substraction operator", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 22, 1, 0, "%",
				"Percentages", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "%CH",
				"Percent of Change", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 71, 0, 0, "*",
				"Multiplication operator",
				1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 81, 0, 0, "/",
				"Division operator", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 61, 0, 0, "+",
				"Addition operator", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 12, 0, 0, "1/X",
				"Reciprocals", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 14, 1, 0, "10\u2191X",
				"Common antilog", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ABS",
				"Absolute Value", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 24, 1, 0, "ACOS",
				"Arc cosine", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ADV",
				"Paper advance", 1, 0, 0, 0, 0, "0");
		// ALPHA, ISG, ON, PRGM and USER use R.id resource ids as keyid instead of a small number,
		// so key lookups for them must pass the same ids.
		SQLHelper.this.addFunctionRec(db, R.id.alpha, 0, 0, "ALPHA",
				"ALPHA mode", 0, 2, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "AOFF",
				"ALPHA mode off", 0, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "AON",
				"ALPHA mode on", 0, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 0, 0, 0, "APPEND",
						"Append ALPHA display. Not assignable, not executable",
						0, 0, 0, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ARCL",
				"ALPHA recall", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 23, 1, 0, "ASIN",
				"Arc sine", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 32, 1, 0, "ASN",
				"Assign function to key", 0, 0, 1, 0, 0, "SI");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ASTO",
				"ALPHA store", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 25, 1, 0, "ATAN",
				"Arc tangent", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "AVIEW",
				"ALPHA view", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ASFH",
				"ALPHA shift left", 1, 0, 0, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 44, 0, 0, "BCK",
				"Correction key", 0, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 62, 1, 0, "BEEP",
				"Audible Tone Function", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 35, 1, 0, "BST",
				"Back step", 0, 1, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 41, 1, 0, "CATALOG",
				"Catalog list", 0, 0, 1, 0, 0, "I");
		SQLHelper.this.addFunctionRec(db, 53, 1, 0, "CF",
				"Clear flag", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 42, 0, 0, "CHS",
				"Change sign", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 44, 1, 0, "CLA",
				"Clear ALPHA register", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "CLD",
				"Clear display", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "CLP",
				"Clear program. Requires program name input", 0, 0, 1, 0, 0,
				"S");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "CLRG",
				"Clear all registers", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "CLST",
				"Clear stack", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 21, 1, 0, "CL\u03A3",
				"Clear statistical registers", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 44, 1, 0, "CLX",
				"Clear X-register", 1, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(
						db,
						0,
						0,
						0,
						"COPY",
						"Copy (download of copy). Requires ALPHA program name input",
						0, 0, 1, 0, 0, "S");
		SQLHelper.this.addFunctionRec(db, 24, 0, 0, "COS",
				"Cosine", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "DEC",
				"Octal to decimal", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "DEG",
				"Trigonometric Modes Degrees", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "DEL",
				"Delete program memory lines", 0, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "D-R",
				"Degrees to radians", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "DSE",
				"Decrement and skip if equal", 1, 0, 1, 1, 1, "I");
		SQLHelper.this
				.addFunctionRec(db, 15, 1, 0, "E\u2191X", "Natural antilog",
						1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "E\u2191X-1",
				"Natural antilog (for arguments close to zero)", 1, 0, 1, 0,
				0, "0");
		SQLHelper.this.addFunctionRec(db, 43, 0, 0, "EEX",
				"Enter exponent", 1, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 0, 0, 0, "END", "End of program", 1, 1, 1,
						0, 0, "0");
		SQLHelper.this
				.addFunctionRec(
						db,
						74,
						1,
						0,
						"ENG",
						"Engineering notation display. Requires single-number input of indirect address",
						1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 41, 0, 0, "ENTER",
				"Enter number in X into Y", 1, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 0, 0, 0, "FACT", "Factorials", 1, 0, 1, 0,
						0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "FC?",
				"Flag clear test", 1, 0, 1, 1, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "FC?C",
				"Flag clear test and clear", 1, 0, 1, 1, 1, "I");
		SQLHelper.this
				.addFunctionRec(
						db,
						72,
						1,
						0,
						"FIX",
						"Fixed point display. Requires single-number input or indirect address",
						1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "FRC",
				"Fractional Portion of a Number", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 54, 1, 0, "FS?",
				"Flag set test", 1, 0, 1, 1, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "GRAD",
				"Trigonometric Modes Grads", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 34, 1, 0, "GTO",
				"Goto label no.", 1, 1, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "HMS",
				"Decimal hours to hours, minutes, seconds", 1, 0, 1, 0, 0,
				"0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "HMS-",
				"Subtract hours, minutes, seconds", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "HMS+",
				"Add hours, minutes, seconds", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "HR",
				"Hours, minutes, seconds to decimal hours", 1, 0, 1, 0, 0,
				"0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "INT",
				"Integer Portion of a Number", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, R.id.on, 1, 0, "ISG",
				"Increment and skip if greater", 1, 0, 1, 1, 1, "I");
		SQLHelper.this.addFunctionRec(db, 83, 1, 0, "LASTX",
				"LAST X register recall", 1, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(
						db,
						33,
						1,
						0,
						"LBL",
						"Label program. Requires two-number label of ALPHA program name",
						1, 1, 1, 0, 0, "S/I");
		SQLHelper.this.addFunctionRec(db, 15, 0, 0, "LN",
				"Natural log", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "LN1+X",
				"Natural log (for arguments close to one)", 1, 0, 1, 0, 0,
				"0");
		SQLHelper.this.addFunctionRec(db, 14, 0, 0, "LOG",
				"Common log", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "MEAN",
				"Mean (arithmetic average)", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "MOD",
				"The Modulo Function (Remainder)", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "OCT",
				"Decimal to octal", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "OFF", "Off", 1, 0, 1, 0, 0,
				"0");
		SQLHelper.this.addFunctionRec(db, R.id.on, 0, 0, "ON", "On", 0, 2, 1,
				0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "PACK",
				"Pack program memory", 0, 1, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 82, 1, 0, "PI", "Pi", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 63, 1, 0, "P-R",
				"Polar to rectangular", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, R.id.prgm, 0, 0, "PRGM",
				"Program mode", 0, 2, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "PROMPT",
				"Prompt", 1, 0, 0, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "PSE", "Pause", 1, 1, 0, 0,
				0, "0");
		SQLHelper.this.addFunctionRec(db, 84, 0, 0, "R/S",
				"Run/stop. Stops running program or starts a stopped program",
				0, 1, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "R\u2191",
				"Roll up stack", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "RAD",
				"Trigonometric Modes Radians", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 34, 0, 0, "RCL", "Recall", 1, 0, 1,
				0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "R-D",
				"Radians to degree", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 22, 0, 0, "RDN",
				"Roll down stack", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "RND",
				"Rounding a Number", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 43, 1, 0, "RTN",
				"Return if subroutine else end", 1, 1, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 64, 1, 0, "R-P",
				"Rectangular to polar", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 73,
				1,
				0,
				"SCI",
				"Scientific notation display. Requires single-number input or indirect address",
				1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "SDEV",
				"Standard Deviation", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 52, 1, 0, "SF",
				"Set flag", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 31, 0, 0, "SHIFT",
				"Shift", 0, 0, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 0, 0, 0, "SIGN", "Unuary of X", 1, 0, 1, 0,
						0, "0");
		SQLHelper.this.addFunctionRec(db, 23, 0, 0, "SIN",
				"Sine", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "SIZE",
				"Size of register configuration", 1, 0, 0, 0, 0, "I");
		SQLHelper.this.addFunctionRec(db, 13, 0, 0, "SQRT",
				"Square Roots", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 35, 0, 0, "SST", "Single step", 0, 1,
				1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 33, 0, 0, "STO", "Store", 1, 0, 1, 0, 1,
						"I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ST-",
				"Storage register substraction", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ST*",
				"Storage register multiplication", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ST/",
				"Storage register division", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "ST+",
				"Storage register addition", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 11, 1, 0, "\u03A3-",
				"Accumulation correction", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 11, 0, 0, "\u03A3+",
				"Accumulations", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "\u03A3REG",
				"Statistical register block specification", 1, 0, 0, 0, 1,
				"I");
		SQLHelper.this.addFunctionRec(db, 25, 0, 0, "TAN",
				"Tangent", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "TONE",
				"Audible Tone Function", 1, 0, 0, 0, 0, "I");
		SQLHelper.this
				.addFunctionRec(db, R.id.user, 0, 0, "USER", "User mode key",
						0, 2, 1, 0, 0, "0");
		SQLHelper.this
				.addFunctionRec(
						db,
						84,
						1,
						0,
						"VIEW",
						"View register contens. Requires two-nubmer register address or indirect address",
						1, 0, 1, 0, 0, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X\u2260Y?",
				"X-register is not equal to the value in the Y-register?", 1, 0,
				1, 1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 13, 1, 0, "X\u21912",
				"Squaring", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X<=0?",
				"X-register is less than or equal to zero?", 1, 0, 1, 1, 0,
				"0");
		SQLHelper.this
				.addFunctionRec(
						db,
						61,
						1,
						0,
						"X<=Y?",
						"X-register is less than or equal to the value in the Y-register?",
						1, 0, 1, 1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X<>",
				"Exchanging X and any register", 1, 0, 1, 0, 1, "I");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X\u22600?",
				"X-register is not equal to zero?", 1, 0, 1, 1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 21, 0, 0, "X<>Y",
				"Exchanging X and Y register", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X<Y?",
				"X-register is less than the value in the Y-register?", 1, 0,
				1, 1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 81, 1, 0, "X=0?",
				"X-register is equal to zero?", 1, 0, 1, 1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 51, 1, 0, "X=Y?",
				"X-register is equal to the value in the Y-register?", 1, 0, 1,
				1, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X>0?",
				"X-register is greater than zero?", 1, 0, 1, 1, 0, "0");
		SQLHelper.this
				.addFunctionRec(db, 71, 1, 0, "X>Y?",
						"X-register is greater than the value in the Y-register?",
						1, 0, 1, 1, 0, "0");
		SQLHelper.this
				.addFunctionRec(
						db,
						32,
						0,
						0,
						"XEQ",
						"Execute. Requires program of function name, label number or indirect address",
						1, 0, 1, 0, 0, "S");
		SQLHelper.this.addFunctionRec(db, 12, 1, 0, "Y\u2191X",
				"The exponential Function", 1, 0, 1, 0, 0, "0");
		SQLHelper.this.addFunctionRec(db, 0, 0, 0, "X<0?",
				"X-register is less than zero?", 1, 0, 1, 1, 0, "0");
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Finds the programme's _id by name, then returns its lines in an array sized from the line
	 * count; an unknown name returns null. The column lineNo matches lineno because SQLite
	 * compares column names without regard to case.
	 */
	public ProgrammeLine[] getProgramme(SQLiteDatabase db, String programmeName) {
		// get program id
		String[] prgColms = { "_id" };
		String[] lineColms = { "lineNo", "cmd", "args", "indirect", "dot",
				"argi" };
		ProgrammeLine[] pls = null;
		Cursor cursor = db.query(PRGTABLE, prgColms, "name = ?",
				new String[] { String.valueOf(programmeName) }, null, null, null);
		if (cursor.getCount() == 0)
			pls = null;
		else {
			cursor.moveToFirst();
			int prgid = cursor.getInt(0);
			cursor.close();

			cursor = db.query(PRGLINETABLE, lineColms, "prgid = " + prgid,
					null, null, null, null);
			pls = new ProgrammeLine[cursor.getCount()];

			int i = 0;
			while (cursor.moveToNext()) {
				ProgrammeLine line = new ProgrammeLine();
				line.setLineNo(cursor.getInt(0));
				line.setCmd(cursor.getString(1));
				line.setsArg(cursor.getString(2));
				// The flags are read as text: "1" gives true, any other stored value gives false,
				// and SQL NULL stays null, which reverses what addPrgLine stores. argi goes
				// through new Integer, which throws NumberFormatException for text that is not a
				// whole number.
				String ind = cursor.getString(3);
				String dot = cursor.getString(4);
				String argi = cursor.getString(5);
				if (ind == null)
					line.setIndirect(null);
				else if (ind.equals("1"))
					line.setIndirect(true);
				else
					line.setIndirect(false);
				if (dot == null)
					line.setDot(null);
				else if (dot.equals("1"))
					line.setDot(true);
				else
					line.setDot(false);
				if (argi == null)
					line.setiArg(null);
				else
					line.setiArg(new Integer(argi));

				pls[i] = line;
				i++;
			}
		}
		// Closes whichever cursor is current. That is the name lookup when nothing matched;
		// otherwise it is the line query, since the first cursor was closed before being replaced.
		cursor.close();
		return pls;
	}

	/**
	 * Reads lines the same way as the by-name overload, but starts from an _id. An id with no
	 * lines gives an empty array, not null.
	 */
	public ProgrammeLine[] getProgramme(SQLiteDatabase db, int programmeId) {
		String[] lineColms = { "lineNo", "cmd", "args", "indirect", "dot",
				"argi" };
		Cursor cursor = db.query(PRGLINETABLE, lineColms, "prgid = "
				+ programmeId, null, null, null, null);
		ProgrammeLine[] pls = new ProgrammeLine[cursor.getCount()];

		int i = 0;
		while (cursor.moveToNext()) {
			ProgrammeLine line = new ProgrammeLine();
			line.setLineNo(cursor.getInt(0));
			line.setCmd(cursor.getString(1));
			line.setsArg(cursor.getString(2));
			String ind = cursor.getString(3);
			String dot = cursor.getString(4);
			String argi = cursor.getString(5);
			if (ind == null)
				line.setIndirect(null);
			else if (ind.equals("1"))
				line.setIndirect(true);
			else
				line.setIndirect(false);
			if (dot == null)
				line.setDot(null);
			else if (dot.equals("1"))
				line.setDot(true);
			else
				line.setDot(false);
			if (argi == null)
				line.setiArg(null);
			else
				line.setiArg(new Integer(argi));

			pls[i] = line;
			i++;
		}

		cursor.close();
		return pls;
	}

	/**
	 * Replaces a programme's lines: all rows with this prgid are deleted, then the list is written
	 * back. Lines are numbered from 0 by list position, ignoring each line's own lineNo. Example:
	 * three lines read back as numbers 1, 2, 3 are stored as 0, 1, 2. The programs row itself is
	 * untouched.
	 */
	public boolean saveProgramme(SQLiteDatabase db,
			ArrayList<ProgrammeLine> prog, int programmeId) {
		// First delete all current stored lines
		String sql = "delete from " + PRGLINETABLE + " where prgid = "
				+ programmeId;
		db.execSQL(sql);
		// Save the programme in the prog array list
		for (int i = 0; i < prog.size(); i++) {
			ProgrammeLine line = prog.get(i);
			addPrgLine(db, programmeId, i, line.getCmd(), line.isIndirect(),
					line.isDot(), line.getsArg(), line.getiArg());
		}
		return true;
	}

	/**
	 * The programme name is the text argument of the first line, which is the LBL line in the
	 * sample programmes. An empty list makes get(0) throw IndexOutOfBoundsException, and a name
	 * already used saves nothing and returns false. Lines are numbered from 0, as in saveProgramme.
	 */
	public boolean saveProgrammeAs(SQLiteDatabase db,
			ArrayList<ProgrammeLine> prog) {
		ProgrammeLine pl = prog.get(0);
		String prgName = pl.getsArg();
		int prgId = createProgramme(db, prgName);
		if (prgId == -1)
			return false;
		// Save the programme in the prog array list
		for (int i = 0; i < prog.size(); i++) {
			ProgrammeLine line = prog.get(i);
			addPrgLine(db, prgId, i, line.getCmd(), line.isIndirect(),
					line.isDot(), line.getsArg(), line.getiArg());
		}
		return true;
	}

	/**
	 * Reads the lines of a programme id into an ArrayList, decoding the flags and argi as
	 * getProgramme does. This list form is what saveProgramme and saveProgrammeAs take back, and
	 * an unknown id yields an empty list.
	 */
	public ArrayList<ProgrammeLine> getProgrammeList(SQLiteDatabase db,
			int programmeId) {

		ArrayList<ProgrammeLine> pls = new ArrayList<ProgrammeLine>();
		String[] lineColms = { "lineNo", "cmd", "args", "indirect", "dot",
				"argi" };
		Cursor cursor = db.query(PRGLINETABLE, lineColms, "prgid = "
				+ programmeId, null, null, null, null);
		while (cursor.moveToNext()) {
			ProgrammeLine line = new ProgrammeLine();
			line.setLineNo(cursor.getInt(0));
			line.setCmd(cursor.getString(1));
			line.setsArg(cursor.getString(2));
			String ind = cursor.getString(3);
			String dot = cursor.getString(4);
			String argi = cursor.getString(5);
			if (ind == null)
				line.setIndirect(null);
			else if (ind.equals("1"))
				line.setIndirect(true);
			else
				line.setIndirect(false);
			if (dot == null)
				line.setDot(null);
			else if (dot.equals("1"))
				line.setDot(true);
			else
				line.setDot(false);
			if (argi == null)
				line.setiArg(null);
			else
				line.setiArg(new Integer(argi));

			pls.add(line);
		}
		cursor.close();

		return pls;
	}

	private void testDb() {
	}

	/**
	 * Looks up the programme by name and, when found, deletes its lines before its programs row,
	 * so no prglines row keeps a prgid whose programme is gone. Returns true only when the name
	 * existed.
	 */
	public boolean deleteProgram(SQLiteDatabase db, String program) {
		boolean ret = false;
		testDb();

		String[] colms = { "_id" };

		Utils.logD("Open? " + db.isOpen(), _logging);
		Utils.logD("Path " + db.getPath(), _logging);
		testDb();

		Cursor cursor = db.query(PRGTABLE, colms, "name = ?",
				new String[] { String.valueOf(program) }, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			int progid = cursor.getInt(0);
			String sql = "delete from " + PRGLINETABLE + " where prgid = "
					+ progid;
			db.execSQL(sql);
			sql = "delete from " + PRGTABLE + " where _id = " + progid;
			db.execSQL(sql);
			ret = true;
		}
		cursor.close();

		return ret;
	}

	/**
	 * Reads a text file with one programme line per row in the form cmd; args, which is the form
	 * oldexportProgramme writes. The text after "; " on the first row names the programme, and
	 * that row is also stored as its first line. Stored line numbers start at 2, because each row
	 * uses lineNo + 1. Any exception, such as a missing file, is shown to the user and returns
	 * false.
	 */
	public boolean loadProgramme(SQLiteDatabase db, File fileName) {
		try {
			FileInputStream file = new FileInputStream(fileName);
			BufferedReader buf = new BufferedReader(new InputStreamReader(file));
			String line;
			int lineNo = 1;
			int progId = 0;
			while ((line = buf.readLine()) != null) {
				int nextLineNo = lineNo + 1;
				if (lineNo == 1) {
					// Read program name
					String prgName = line.substring(line.indexOf(";") + 2);
					progId = createProgramme(db, prgName);
					// A name already used loads nothing.
					if (progId == -1)
						break;
					addPrgLine(
							db,
							progId,
							nextLineNo,
							line.substring(0, line.indexOf(";")),
							null,
							null,
							line.substring(line.indexOf(";") + 2),
							null);
				} else {
					// Rows without a semicolon are skipped but still advance the line counter,
					// leaving a gap in the stored numbers.
					if (line.indexOf(";") > -1) {
						String cmd = line.substring(0, line.indexOf(";"));
						// Read program lines
						String args = line.substring(line.indexOf(";") + 2);
						if (args == null) {
							args = null;
							addPrgLine(db, progId, nextLineNo, cmd, null, null,
									args, null);
						} else {
							// todo ved ikke om jeg kan skelne mellem
							// indirekte og alm. parametre
							addPrgLine(db, progId, nextLineNo, cmd, null, null,
									args,
									null);
						}
					}
				}
				lineNo = nextLineNo;
			}
			buf.close();
			file.close();
			// Programme ids start at 1, so this is true only when a new programme was created. An
			// empty file leaves progId at 0 and returns false.
			return progId > 0;
		} catch (Exception e) {
			Utils.showException(e.toString(), cont);
			return false;
		}
	}

	/**
	 * Returns the name for an _id, or null when no programme has that id. exportProgramme uses the
	 * null to report failure.
	 */
	public String idToPrgName(SQLiteDatabase db, int prgId) {
		String[] prgColms = { "name" };

		testDb();
		String prgName = null;
		Cursor cursor = db.query(PRGTABLE, prgColms, "_id = " + prgId, null,
				null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			prgName = cursor.getString(0);
		}

		cursor.close();

		return prgName;
	}

	/**
	 * Resolves the id to a name and hands the export to DBProgramImportExport. A true result means
	 * only that the name was found, since the outcome of exportProgram is not looked at.
	 */
	public boolean exportProgramme(SQLiteDatabase db, int prgId) {
		testDb();
		DBProgramImportExport ie;
		String prgName = idToPrgName(db, prgId);
		Utils.logD("PrgID = " + prgId, _logging);
		Utils.logD("PrgName = " + prgName, _logging);
		if (prgName != null) {
			ie = new DBProgramImportExport(cont, prgName);
			ie.exportProgram();
			return true;
		} else
			return false;
	}

	/**
	 * Writes a programme's lines to a41/<name>.a41 under external storage, one row per line as
	 * cmd; args, with args left empty when null. This is the format loadProgramme reads. Returns
	 * true once the file is written; an IOException, such as a missing a41 directory, is shown to
	 * the user.
	 */
	public boolean oldexportProgramme(SQLiteDatabase db, int recordToHandle) {

		String[] prgColms = { "name" };
		String[] lineColms = { "lineNo", "cmd", "args" };
		boolean ret = false;
		Cursor cursor = db.query(PRGTABLE, prgColms, "_id = " + recordToHandle,
				null, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			String prgName = cursor.getString(0) + ".a41";

			File file = Environment.getExternalStorageDirectory();

			FileWriter fileWriter = null;

			try {
				File a41file = new File(file + "/a41/", prgName);
				fileWriter = new FileWriter(a41file);
				BufferedWriter out = new BufferedWriter(fileWriter);

				// The name cursor is closed before the variable is reused for the line query. The
				// close after the if then releases whichever cursor is current.
				cursor.close();
				cursor = db.query(PRGLINETABLE, lineColms, "prgid = "
						+ recordToHandle, null, null, null, null);

				while (cursor.moveToNext()) {
					String line = cursor.getString(1) + "; ";
					if (cursor.getString(2) != null)
						line = line + cursor.getString(2);
					line = line + "\n";
					out.write(line);
				}
				out.close();
				ret = true;
			} catch (IOException e) {
				Utils.showException(e.toString(), cont);
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns all functions that is programmable.
	 * 
	 * @param db
	 *            Database
	 * @return String[] array of keystroke commands
	 */
	public String[] getFunctions(SQLiteDatabase db) {
		String sql = "select " + FUNC + " from " + SQLHelper.TABLE
				+ " where " + IMPL + " = 1 and " + PROG + " = 1 order by "
				+ SQLHelper.FUNC;
		Cursor cursor = db.rawQuery(sql, null);
		// Example: if three rows have impl = 1 and prog = 1, the result is an array of four, with
		// "" at index 0 followed by the three names. The names are in func order, which SQLite
		// sorts by its default binary comparison.
		String[] cmds = new String[cursor.getCount() + 1];
		// Append none command as first
		cmds[0] = "";
		int i = 0;
		while (cursor.moveToNext()) {
			i++;
			cmds[i] = cursor.getString(0);
		}
		cursor.close();
		return cmds;
	}

	/**
	 * Returns all functions assigned to keys
	 * 
	 * @param db
	 * @return array of the user assigned functions
	 */
	public UserFunction[] getUserFunctions(SQLiteDatabase db) {
		testDb();
		String sql = "SELECT keyid, shift, func FROM " + TABLE
				+ " where user = 1";
		// Turns each row with user = 1 into a UserFunction holding its key id, its name, and its
		// shift as a boolean (1 is true, anything else false). No assigned keys gives an empty
		// array.
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor == null)
			Utils.logD("No user functions", _logging);

		int no = cursor.getCount();
		UserFunction[] funcs = new UserFunction[no];
		int i = 0;
		while (cursor.moveToNext()) {
			UserFunction func = new UserFunction();
			func.setKeyid(cursor.getInt(0));
			int shift = cursor.getInt(1);
			if (shift == 1)
				func.setShift(true);
			else
				func.setShift(false);
			func.setFunc(cursor.getString(2));
			funcs[i++] = func;
		}

		cursor.close();
		return funcs;
	}

	public boolean loadUserConf(String name, SQLiteDatabase db) {
		testDb();

		return false;
	}

	public boolean saveUserConf(String name, SQLiteDatabase db) {
		testDb();
		// Writes each user-assigned row as _id;user;shift;func to a41/<name>.cfg under external
		// storage, for example 40;1;0;SIN. The query selects only user = 1, so the second field is
		// always 1. Unlike exportUserKeys, this writes the row's _id instead of its keyid.
		String sql = "select _id, " + USER + ", " + SHIFT + ", " + FUNC
				+ " from " + TABLE + " where user = 1";

		File file = Environment.getExternalStorageDirectory();

		File a41file = new File(file + "/a41/", name + ".cfg");
		Utils.logD("Exporting: " + a41file.toString(), _logging);
		BufferedOutputStream bos = null;
		try {
			// createNewFile throws IOException when the a41 directory does not exist; that is
			// logged here and nothing is written.
			a41file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(a41file);
			bos = new BufferedOutputStream(fOut);
		} catch (IOException e) {
			Utils.logD(e.getLocalizedMessage(), _logging);
			return false;
		}

		String row = new String();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				row = cursor.getString(0) + ";"
						+ cursor.getString(1) + ";"
						+ cursor.getString(2) + ";"
						+ cursor.getString(3) + "\n";
				bos.write(row.getBytes());
			}
			cursor.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

}
