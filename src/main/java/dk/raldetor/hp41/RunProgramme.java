/*
 * Steps through and executes a calculator programme held as a ProgrammeLine array, with lineNo as
 * a 1-based cursor shared by bst, sst and run. initialise must be called first. sst moves the
 * cursor forward and executes that line: numbers are entered into x, known functions are looked up
 * in the database and dispatched to the Calculator, and other commands are either alpha text or a
 * stored programme run by a nested RunProgramme on the same calculator. run repeats sst with
 * toasts off until it returns false or throws.
 */
package dk.raldetor.hp41;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.widget.Toast;

import dk.raldetor.hp41.types.Function;
import dk.raldetor.hp41.types.ProgrammeLine;

import java.text.NumberFormat;

public class RunProgramme {

	private boolean _initialised = false;
	private ProgrammeLine[] prg;
	public int lineNo;
	private Context cont;
	private Calculator calc;
	public boolean toast;
	public boolean prompting;
	
	public void initialise(Calculator calc, Context cont, SQLiteDatabase prgdb, ProgrammeLine[] addprg) {
		this.calc = calc;
		this.cont = cont;
		toast = Prefs.getSTToast(cont);
		prg = addprg;
		// sst increments before reading, so the first line it executes from here is prg[1].
		lineNo = 1;
		_initialised = true;
	}

	// BST
	public boolean bst() {
		boolean ret = true;
		if (prg == null) ret = false;
		else if (lineNo < 2) ret = false;
		else lineNo--;
		if (prg == null) toastMsg("No program loaded");
		else toastMsg(prgline());
		return ret;
	}

	// Find program label
	private int findLabel(String label, Integer labelNumber) {
		// Returns the 1-based position of the first LBL line matching the string label or, when
		// label is null, the number labelNumber, or 0 if none matches. For example, LBL 10 at
		// prg[4] gives 5, so the next sst runs the line after the label.
		for (int i = 0; i < prg.length; i++) {
			ProgrammeLine line = prg[i];
			if (line.getCmd().equals("LBL")) {
				if (label != null) {
					if (line.getsArg() != null) {
						if (line.getsArg().equals(label)) return i+1;
					}
				}
				else {
					if (line.getiArg()!=null) {
						if (line.getiArg().intValue() == labelNumber.intValue()) return i+1;
					}
				}
			}
		}
		return 0;
	}

	// 	Build displayed programline
	private String prgline() {
		ProgrammeLine line = prg[lineNo-1];
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(3);
		nf.setMaximumIntegerDigits(3);
		String sline = nf.format(line.getLineNo()) + " " + line.getCmd();
		if ((line.isIndirect() != null)&&line.isIndirect()) sline += " IND";
		if ((line.isDot() != null)&&line.isDot()) sline += " ST";			
		if (line.getsArg() != null) sline += " "+line.getsArg();
		if (line.getiArg() != null) sline += " "+line.getiArg();
		return sline;
	}
	
	private void toastMsg(String sline) {
		if (toast) {
			// This local toast shadows the boolean field of the same name.
			Toast toast = Toast.makeText(cont, sline, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	public boolean isInitialized() {
		return _initialised;
	}

	/**
	 * Advances lineNo, then executes that line. Returns false on END, RTN, R/S or a GTO to a
	 * missing label, which ends run().
	 */
	public boolean sst() {
		boolean anumber = false;
		ProgrammeLine line;
		if (prg != null) {
			lineNo++;
			line = prg[lineNo-1];
			String cmd = line.getCmd();
			String args = line.getsArg();
			Integer argi = line.getiArg();
			Boolean ind = line.isIndirect();
			if (ind == null) ind = false;
			Boolean dot = line.isDot();
			if (dot == null) dot = false;
			// End reached
			if (cmd.equals("END")) {
				toastMsg(prgline());
				lineNo = 1;
				return false;
			}
			// Check if it is a number to enter
			try {
				// Any command that parses as a double, such as "3.5", is treated as a number
				// entry: calc.enter runs first, then x is overwritten with the value.
				Double d = new Double(cmd);
				anumber = true;
				toastMsg(prgline());
				calc.enter(true,true);
				calc.x = d;
			} catch (NumberFormatException nfe) {
				// Not a number
			}
			if (!anumber) {
				toastMsg(prgline());
				SQLHelper sqlHelper = new SQLHelper(cont);
				SQLiteDatabase db = sqlHelper.getWritableDatabase();
				// Check if it is a non executable programme line
				Function f = sqlHelper.getFunctions(db, cmd);
				// No matching function: commands starting with "t" set alpha, and anything else is
				// looked up as a stored programme.
				if (f == null) {
					/* If the program command starts with "t" the command is a text string,
					 * which is stored in the alpha register; otherwise it is run as a programme
					 */
					if (line.getCmd().startsWith("t")) {
						calc.alpha = line.getCmd().substring(1);
					}
					else {
						ProgrammeLine[] subprg = sqlHelper.getProgramme(db, line.getCmd());
						if (subprg == null) toastMsg((String) cont.getText(R.string.noSuchFuncProg));
						else {
							toastMsg("Running programme: " + line.getCmd());
							RunProgramme nrun = new RunProgramme();
							nrun.initialise(calc, cont, db, subprg);
							// The nested programme runs to completion on the shared calculator
							// before this sst returns.
							nrun.run();
						}
					}
				}
				else {
					// Type 1 holds GTO, RTN and R/S. Any other type 1 function does nothing and
					// returns true.
					if (f.getType() == 1) {
						if (f.getFunc().equals("GTO")) {
							// Kept so a missing label leaves the cursor on the GTO line.
							int gtoLine = lineNo;
							if (line.getiArg() != null) {
								lineNo = findLabel(null, line.getiArg().intValue());
							}
							else if (line.getsArg() != null) {
								lineNo = findLabel(line.getsArg(), null);
							}
							db.close();
							// A label that the programme lacks stops it at the GTO line.
							if (lineNo == 0) {
								lineNo = gtoLine;
								return false;
							}
							return true;
						}
						else if (f.getFunc().equals("RTN")) {
							lineNo = 1;
							db.close();
							return false;
						}
						// The pause functions
						else if (f.getFunc().equals("R/S")) {
							db.close();
							return false;
						}
					}
					else {
						// A function flagged by getBool is a test. When the test fails, lineNo is
						// bumped here and then again by the next sst, so one line is skipped.
						if (f.getArg().equals("0")) {
							if (f.getBool() == 1) {
								if (!calc.test(cmd)) {
									lineNo++;
								}	
							}
							else {
								calc.xeq(cmd);
							}
						}
						else if (f.getArg().equals("I")) {
							if (f.getIndir() == 1) {
								String sDot = null;
								// With the dot flag set, the string argument is passed alongside
								// the number.
								if (dot) sDot = line.getsArg();
								if (f.getBool() == 1) {
									if (!calc.test(cmd,argi.intValue(),ind.booleanValue(),sDot)) {
										lineNo++;
									}	
								}
								else {
									calc.xeq(cmd,argi,ind.booleanValue(),sDot);
								}
							}
							else {
								if (f.getBool() == 1) {
									if (!calc.test(cmd,args)) {
										lineNo++;
									}	
								}
								else {
									calc.xeq(cmd,args);
								}
							}
						}
					}
				}
				// Closes the database on every path that did not return earlier.
				db.close();
			}
		}
		return true;
	}

	public void run() {
		// Toasts are turned off for the whole run and restored even when sst throws, because the
		// exception is caught before the restore.
		boolean saveToast = toast;
		if (prg != null) {
			toast = false;
			try {
				while (sst());  
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			toast = saveToast;
		}
	}

}
