/*
 * Copies one calculator programme between the SQLite store and a text file of semicolon-separated
 * lines. Export asks SQLHelper for the programme's lines and streams them through an Exporter: a
 * "Program name: " header, then one row per line with each field followed by ";". Import reads a
 * file path, takes the name from the header, replaces any stored programme of that name, and
 * rebuilds each row into a ProgrammeLine before storing it. The logging flag is read once when the
 * object is built, and the inner classes share it and _program with the outer object.
 */
package dk.raldetor.hp41;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import dk.raldetor.hp41.types.ProgrammeLine;
import dk.raldetor.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBProgramImportExport {
	
	/**
	 * Programme name when exporting, but a file path that is opened directly when importing; the
	 * Exporter and Importer constructors write the same value back here.
	 */
	private String _program;
	private Context _cont;
	private boolean _logging;
	
	private Exporter _exporter;
	private Importer _importer;

	/*******************************************************************************
	 * Support for exporting a programme to CSV file
	 ******************************************************************************/
	class Exporter {

		/**
		 * Each column is written as its value plus ";" and each row ends in "\n", so a row reads
		 * like "1;STO;;;;5;"; the header row is "Program name: " plus the name plus "\n".
		 */
		private static final String END_ROW = "\n";
		private static final String START_ROW = "";
		private static final String END_COL = ";";
		private static final String START_COL = "";
		private static final String END_TABLE = "";
		private static final String START_TABLE = "Program name: ";
		private static final String END_DB = "";
		private static final String START_DB = "";
		
		private static final String CLOSING_WITH_TICK = "\n";
		
		private BufferedOutputStream _bos;

		/**
		 * Writes to "<external storage>/a41/<program>.a41". If opening fails, the stream stays
		 * null, and exportProgram then writes nothing.
		 */
		public Exporter(String program) {

			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path +=  "/a41";
			File a41file = new File(path+"/", program+".a41");
			BufferedOutputStream bos = null;

			try {
				// If the a41 directory is absent this throws and the stream stays null; an
				// existing file is not an error, and FileOutputStream then truncates it.
				a41file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(a41file);
				bos = new BufferedOutputStream(fOut);
			} catch (IOException e) {
				Utils.logD(e.getLocalizedMessage(),_logging);
			}
		

			_bos = bos;
			_program = program;
		}

		public void close() throws IOException {
			if (_bos != null)
				_bos.close();
		}

		public void startDbExport(String dbName) throws IOException {

			String stg = dbName + CLOSING_WITH_TICK;
			_bos.write(stg.getBytes());
		}

		public void endDbExport() throws IOException {
			_bos.write(END_DB.getBytes());
		}

		public void startProgram(String programName) throws IOException {
			Utils.logD("Header of: " + programName,_logging);
			String stg = START_TABLE + programName + CLOSING_WITH_TICK;
			Utils.logD("_bos " + _bos,_logging);
			Utils.logD("stg " + stg,_logging);
			_bos.write(stg.getBytes());
		}

		public void endProgram() throws IOException {
			_bos.write(END_TABLE.getBytes());
		}

		public void startRow() throws IOException {
			_bos.write(START_ROW.getBytes());
		}

		public void endRow() throws IOException {
			_bos.write(END_ROW.getBytes());
		}

		/**
		 * Every value, the last one included, is followed by ";", which csvStringToStringList
		 * depends on when it splits the row again.
		 */
		public void addColumn(String val) throws IOException {
			String stg = START_COL + (val) + END_COL;
			_bos.write(stg.getBytes());
		}

	}

	/*******************************************************************************
	 * Support for importing a programme from a CSV file
	 ******************************************************************************/
	class Importer {

		private BufferedOutputStream _bos;

		public Importer(String program) {
			_program = program;
		}

		public void close() throws IOException {
			if (_bos != null)
				_bos.close();
		}

	}

	/**
	 * The logging flag is read here because the Exporter constructor already logs with it.
	 */
	public DBProgramImportExport(Context cont, String program){ 
		_cont = cont;
		_program = program;
		_logging = Prefs.getLogging(_cont);
	}


	public void exportProgram() {

		_exporter = new Exporter(_program);
		Utils.logD("Exporting Data",_logging);
		// The file could not be opened; the Exporter has logged why, and nothing is written.
		if (_exporter._bos == null)
			return;

		try {
			Utils.logD("Exporting programme: " + _program,_logging);
			exportProgram(_program);
			// Closing flushes the buffered stream; without it the tail of the file may never be
			// written.
			_exporter
			.close();
			Utils.logD(_program + " Exported",_logging);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes rows in the order getProgramme returns them, using getFields for how many columns
	 * each row gets.
	 */
	private void exportProgram(String programName) throws IOException {

		_exporter.startProgram(programName);

		SQLHelper sqlhelper = new SQLHelper(_cont);
		SQLiteDatabase db = sqlhelper.getWritableDatabase();
		ProgrammeLine[] prg = sqlhelper.getProgramme(db,programName);
		for (int i = 0; i < prg.length; i++) {
			_exporter.startRow();
			ProgrammeLine line = prg[i];
			int fields = line.getFields();
			for (int j=0; j<fields; j++) {
				_exporter.addColumn(line.getField(j));
			}
			_exporter.endRow();
		}

		_exporter.endProgram();
		// The database is closed only after the last row has been written.
		db.close();
	}

	public boolean importProgram() {

		boolean ret = true;

		_importer = new Importer(_program);
		Utils.logD("Importing Data",_logging);

		try {
			Utils.logD("Importing program: " + _program,_logging);
			importProgram(_program);
			_importer
			.close();
			Utils.logD(_program + " Imported",_logging);
		} catch (IOException | RuntimeException e) {
			// A line that isn't in the exported form (see csvLine2ProgramLine) ends the import too.
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * The argument is opened as a file path, not looked up as a programme name.
	 */
	private void importProgram(String programFileName) throws IOException {
		FileInputStream file = new FileInputStream(programFileName);
		BufferedReader buf = new BufferedReader(new InputStreamReader(file));
		String sLine = buf.readLine();
		String prgName = null;
		SQLHelper sqlhelper = null;
		int prgId = -1;
		// Only import when the first line holds the programme name header
		if (sLine != null && sLine.indexOf(":") >= 0) {				
			// Skips the colon and the space after it: "Program name: SQRT" gives "SQRT".
			prgName = sLine.substring(sLine.indexOf(":") + 2);
			sqlhelper = new SQLHelper(_cont);
			SQLiteDatabase db = sqlhelper.getWritableDatabase();
			// Deleting first makes the import replace a programme of the same name instead of
			// adding to it.
			sqlhelper.deleteProgram(db,prgName);		
			prgId =	sqlhelper.createProgramme(db,prgName);
			Utils.logD("program created with id = " + prgId,_logging);
			// Stored line numbers count from 1 in file order; the number in each row's first
			// column is parsed but not used for storage.
			int lineNo = 1;
			while ((sLine = buf.readLine()) != null) {
				
				ProgrammeLine line = csvLine2ProgramLine(sLine);
				
				sqlhelper.addPrgLine(db,
						prgId, lineNo, line.getCmd(), line.isIndirect(), line.isDot(), line.getsArg(), line.getiArg());
				
				Utils.logD("Line imported lineNo = " + lineNo,_logging);
				
				lineNo++;
			}
			db.close();
		}
		buf.close();
		// A file without the header line holds no programme.
		if (prgName == null)
			throw new IOException("No programme header in " + programFileName);
	}


	/**
	 * Expects the columns in the order line number, command, indirect, dot, string argument,
	 * integer argument; an empty column arrives as null.
	 */
	private ProgrammeLine csvLine2ProgramLine(String csvLine) {

		ProgrammeLine pLine = new ProgrammeLine();
		String[] list = csvStringToStringList(csvLine);
		Utils.logD("list length: " + list.length,_logging);
		pLine.setLineNo(new Integer(list[0]));
		pLine.setCmd(list[1]);
		String tmp = list[2];
		// Indirect and dot keep three states: empty gives null, exactly "true" gives true, any
		// other text gives false.
		if (tmp == null) {pLine.setIndirect(null);}
		else if(tmp.equals("true")) {pLine.setIndirect(true);}
		else {pLine.setIndirect(false);}
		tmp = list[3];
		if (tmp == null) {pLine.setDot(null);}
		else if(tmp.equals("true")) {pLine.setDot(true);}
		else {pLine.setDot(false);}
		pLine.setsArg(list[4]);
		tmp = list[5];
		// A non-numeric value throws NumberFormatException, which importProgram catches as a
		// failed import.
		if (tmp == null) {pLine.setiArg(null);}
		else {pLine.setiArg(new Integer(tmp).intValue());}
		return pLine;
	}


	private static String[] csvStringToStringList(String csvString) {
		// String.split drops trailing empty strings, so "END" is appended to keep them:
		// "1;STO;;;;5;" becomes "1;STO;;;;5;END" and splits into seven entries, with list[2] to
		// list[4] empty. Without it the same row would split into only six entries.
		String[] list = (csvString + "END").split(";");
		for (int i=0; i<list.length; i++) {
			// Empty entries become null so that csvLine2ProgramLine can tell a missing value from
			// a written one.
			if (list[i].length() == 0) {list[i] = null;}
		}
		return list;
	}

}
