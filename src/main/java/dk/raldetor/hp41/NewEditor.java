/*
 * Turns calculator key presses into HP-41 style actions: number entry into X, ALPHA text, and
 * functions looked up through SQLHelper and run on the shared Calculator. keyPress first lets
 * isModeKey handle the SHIFT, USER, PRGM and ALPHA toggles, then routes the key by currentMode to
 * a handler that either acts at once or switches mode to collect an integer, a name, a stack
 * letter or a key for ASN. Prompt state (cmd, _func, _newCmd, _intPromptNo, _intPromptRes,
 * _indirect) carries over between presses until reset returns to Waiting or ALPHA entry.
 * displayMSG and dispMessage carry the prompt text for the screen, and a RunProgramme runner steps
 * and runs stored programmes.
 */
package dk.raldetor.hp41;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.widget.Toast;

import dk.raldetor.hp41.types.Function;
import dk.raldetor.hp41.types.ProgrammeLine;
import dk.raldetor.utils.Utils;

public class NewEditor {
	/**
	 * Name of the function being prompted for or run; reset empties it.
	 */
	public String cmd = "";
	/**
	 * Set by a CATALOG digit prompt: catalogPressed becomes true and catalog holds the digit, for
	 * other code to read.
	 */
	public int catalog;
	/**
	 * Argument kind of the looked-up function: "0" runs at once, "I" prompts for an integer, "S"
	 * for a name, "SI" for a name then an integer.
	 */
	public String args;
	/**
	 * Cleared when an argument prompt or ALPHA entry starts.
	 */
	public boolean finished = true;
	/**
	 * Exponent digits typed after EEX, with an optional leading minus; while processingEex is
	 * true, digits go here instead of strNum.
	 */
	public String strEex = "";
	public Boolean processingEex = false;
	public readingMode currentMode = readingMode.Waiting;
	/**
	 * Prompt text such as "STO __", and whether the display should show it.
	 */
	public String displayMSG = "";
	public boolean dispMessage = false;
	/**
	 * Mantissa text typed so far; it is parsed into the calculator's X after each key.
	 */
	public String strNum = "";
	public boolean isShifted = false;
	/**
	 * In USER mode, lookups try the USER key assignments first.
	 */
	public boolean isUser = false;
	public boolean isPrgm = false;
	/**
	 * Mirrors _calc.alphamode after each reset.
	 */
	public boolean isAlpha = false;
	private Function _func;
	/**
	 * _indirect is set by SHIFT during an integer prompt; _readingStringArg is true between the
	 * first and second ALPHA press of a name prompt.
	 */
	private boolean _indirect, _readingStringArg;
	/**
	 * _intPromptNo counts digits taken so far (0 or 1 before the command runs); _intPromptRes is
	 * the value built from them.
	 */
	private int _intPromptNo = 0, _intPromptRes = 0;
	/**
	 * Name typed during a name prompt; ASN later assigns this name to a key.
	 */
	private String _newCmd = "";
	public boolean catalogPressed = false;

	private Context _cont;
	private boolean _logging;
	private SQLHelper _sqlhelper;
	/**
	 * Database handed in by the caller; close() closes it.
	 */
	private SQLiteDatabase _db;

	public Calculator _calc;
	public RunProgramme currentRunner;

	/**
	 * reset reads _calc.alphamode, so _calc must be assigned before it is called. If the
	 * calculator names a current programme that the database holds, the runner is loaded with it
	 * so SST, BST and R/S work at once; otherwise the runner stays uninitialised.
	 */
	NewEditor(SharedPreferences settings, Context cont, Calculator calculator,
			SQLiteDatabase database) {
		_cont = cont;
		_logging = Prefs.getLogging(_cont);
		_sqlhelper = new SQLHelper(_cont);
		_db = database;
		_calc = calculator;
		reset();
		currentRunner = new RunProgramme();
		if (_calc.currentPrg != null) {
			ProgrammeLine[] prg = _sqlhelper
					.getProgramme(_db, _calc.currentPrg);
			if (prg != null) {
				currentRunner.initialise(_calc, _cont, _db, prg);
			}
		}
	}

	/**
	 * Closes the database passed to the constructor, which every lookup here uses, so call it only
	 * once no more keys will be processed.
	 */
	public void close() {
		_db.close();
	}

	/**
	 * Mode keys are consumed by isModeKey and never reach the handlers. dispMessage is cleared
	 * first, so any handler that is still prompting must set it again.
	 */
	public void keyPress(int key) {
		if (!isModeKey(key)) {
			dispMessage = false;
			switch (currentMode) {
			case Waiting:
				waitingMode(key);
				break;
			case ReadingFunc:
				getStringArg(key);
				break;
			case ReadingIntArg:
				getIntArg(key);
				break;
			case ReadingStringArg:
				getStringArg(key);
				break;
			case ReadingNumber:
				if (isNumericalKey(key) && !isShifted) {
					num(key);
				} else {
					// A non-numerical or shifted key ends number entry: the mode returns to
					// Waiting and the same key is processed again, so the key that ended the
					// number still runs its own function.
					currentMode = readingMode.Waiting;
					processingEex = false;
					strEex = "";
					keyPress(key);
				}
				break;
			case ReadingAlpha:
				getAlphaString(key);
				break;
			case ReadingStringThenInt:
				getStringArg(key);
				break;
			case ReadingKey:
				getKey(key);
				break;
			case ReadStackLetter:
				getStackLetter(key);
				break;
			}
		}
	}

	/**
	 * Finishes ASN by assigning the name in _newCmd to the pressed key, at the shifted position if
	 * SHIFT was toggled; asn returning false means the name was not found. Every outcome ends with
	 * reset.
	 */
	private void getKey(int key) {
		try {
			toastMsg("ASN " + _newCmd + (isShifted ? " - " : " ") + key);
			if (!_sqlhelper.asn(_db, _newCmd, key, isShifted)) {
				toastMsg("No such function: " + _newCmd);
			}
		} catch (Exception e) {
			Utils.showException(e.toString(), _cont);
		}
		dispMessage = false;
		reset();
	}

	/**
	 * Handles name prompts. The first ALPHA press opens the name, and keys are appended through
	 * idToChar. The second ALPHA press acts on cmd: XEQ runs a function or a stored programme, ASN
	 * moves on to reading a key, and any other command gets the name as its argument.
	 */
	private void getStringArg(int key) {
		dispMessage = true;
		if (key == R.id.alpha) {
			if (!_readingStringArg) {
				displayMSG = cmd + " _";
				_readingStringArg = true;
				finished = false;
				return;
			} else {
				// alpha key has been pressed previously!
				if (cmd.equals("XEQ")) {
					try {
						// XEQ first looks the name up as a function; only when that fails is it
						// tried as a programme name.
						_func = _sqlhelper.getFunctions(_db, _newCmd);
					} catch (Exception e) {
						Utils.showException(e.toString(), _cont);
					}
					if (_func == null) { // No function, maybe a programme?
						ProgrammeLine[] prg = _sqlhelper.getProgramme(_db,
								_newCmd);
						if (prg == null) {
							 toastMsg((String) _cont
									.getText(R.string.noSuchFuncProg));
							reset();
							return;
						} else {
							 toastMsg("Running program: " + _newCmd);
							 // The programme becomes the calculator's current one and runs at once
							 // in a fresh runner.
							 currentRunner = new RunProgramme();
							currentRunner.initialise(_calc, _cont, _db, prg);
							_calc.currentPrg = _newCmd;
							currentRunner.run();
							dispMessage = false;
							displayMSG = "";
							reset();
							return;
						}
					}
					cmd = _func.getFunc();
					args = _func.getArg();
					if (args.equals("0")) { // XEQ having finalised
											// parameters
						if (_func.getBool() == 1) {
							 toastMsg("test: " + cmd);
							_calc.test(cmd);
						} else {
							 toastMsg("xeq: " + cmd);
							_calc.xeq(cmd);
						}
						dispMessage = false;
						displayMSG = "";
						reset();
						return;
					}
					// XEQ that needs additional parameters
					else if (args.equals("I")) {
						currentMode = readingMode.ReadingIntArg;
						dispMessage = true;
						displayMSG = cmd + " __";
						return;
					} else if (args.equals("S")) {
						// Name entry restarts with an empty name, and the next ALPHA press opens
						// it again. cmd now holds the looked-up function, so unless it is XEQ or
						// ASN, the next closing ALPHA runs it with the typed name through xeq(cmd,
						// _newCmd).
						_readingStringArg = false;
						dispMessage = true;
						displayMSG = cmd + " __";
						_newCmd = "";
						return;
					}
				} else if (cmd.equals("ASN")) {
					displayMSG = "ASN " + _newCmd + " __";
					currentMode = readingMode.ReadingKey;
					dispMessage = true;
					return;
				} else { // Execute the command with the string argument
					// reset clears _readingStringArg, so the character handling below is skipped
					// for this key.
					_calc.xeq(cmd, _newCmd);
					dispMessage = false;
					currentMode = readingMode.Waiting;
					reset();
				}
			}
		}
		// Keys between the two ALPHA presses build _newCmd. For XEQ, ASN, CLP and COPY the display
		// echoes the name, and backspace on an empty name cancels the prompt; for other functions
		// the name is built without being echoed.
		if (_readingStringArg) {
			if (_func.getFunc().equals("XEQ") || _func.getFunc().equals("ASN")
					|| _func.getFunc().equals("CLP")
					|| _func.getFunc().equals("COPY")) {
				if (key == I.id.bck) {
					if (_newCmd.length() > 0) {
						_newCmd = _newCmd.substring(0, _newCmd.length() - 1);
					} else {
						Utils.logD("Quit ASN", _logging);
						reset();
					}
					displayMSG = cmd + " " + _newCmd;
				} else {
					_newCmd += idToChar(key);
					displayMSG = cmd + " " + _newCmd;
				}
			} else if (key == I.id.bck) {
				if (_newCmd.length() > 0) {
					_newCmd = _newCmd.substring(0, _newCmd.length() - 1);
				}
			} else {
				_newCmd += idToChar(key);
			}
			// SHIFT applies only to the next character typed.
			isShifted = false;
			dispMessage = true;
		}
	}

	/**
	 * Edits the calculator's ALPHA register directly. SHIFT plus backspace runs CLA and plain
	 * backspace drops the last character. SHIFT with the l or m key opens an integer prompt for
	 * ASTO or ARCL. Any other key appends its character from idToChar, so shifted keys give
	 * lower-case letters and symbols.
	 */
	private void getAlphaString(int key) {
		if (key == R.id.alpha) {
			reset();
		} else if ((key == I.id.bck) && isShifted) {
			cmd = "CLA"; // Change function to clear ALPHA register
			toastMsg("xeq: " + cmd);
			_calc.xeq(cmd);
			isShifted = false;
		} else if (key == I.id.bck) {
			if (_calc.alpha.length() > 0) {
				_calc.alpha = _calc.alpha.substring(0, _calc.alpha.length() - 1);
			}
		} else if ((key == I.id.l) && isShifted) {
			// After the integer prompt runs the command, reset finds alphamode still on and
			// returns to ALPHA entry.
			cmd = "ASTO";
			_func = _sqlhelper.getFunctions(_db, cmd);
			currentMode = readingMode.ReadingIntArg;
			dispMessage = true;
			displayMSG = cmd + " __";
			return;
		} else if ((key == I.id.m) && isShifted) {
			cmd = "ARCL";
			_func = _sqlhelper.getFunctions(_db, cmd);
			currentMode = readingMode.ReadingIntArg;
			dispMessage = true;
			displayMSG = cmd + " __";
			return;
		} else {
			// Keys without a mapping append nothing, because idToChar returns an empty string for
			// them.
			_calc.alpha += idToChar(key);
		}
		isShifted = false;
	}

	/**
	 * Applies one key to the number being typed and writes the result to the calculator's X. EEX
	 * switches to the exponent, CHS toggles a leading minus on whichever part is active, digits
	 * and the point are appended, and backspace removes the last character. Example: keys 1, 2,
	 * EEX, CHS, 3 give strNum "12" and strEex "-3", so X becomes 12E-3 = 0.012.
	 */
	private void num(int key) {
		Utils.logD("num()", _logging);
		String num = "";
		if (key == I.id.p) { // EEX
			// EEX only starts the exponent; X is not parsed again until the next key.
			strEex = "";
			processingEex = true;
		} else {
			if (key == I.id.o) { // CHS
				try {
					if (processingEex) {
						if (strEex.startsWith("-")) {
							strEex = strEex.substring(1);
						} else {
							strEex = "-" + strEex;
						}
						// Runs this method again with key 0, so the tail below parses the string
						// with its new sign into X.
						this.num(0);
					} else {
						if (strNum.startsWith("-")) {
							strNum = strNum.substring(1);
						} else {
							strNum = "-" + strNum;
						}
						this.num(0);
					}
				} catch (Exception e) {
					Utils.showException(e.toString() + " " + strNum, _cont);
				}
			}
			switch (key) {
			case I.id.space:
				num = "0";
				break;
			case I.id.z:
				num = "1";
				break;
			case I.id.equal:
				num = "2";
				break;
			case I.id.quest:
				num = "3";
				break;
			case I.id.v:
				num = "4";
				break;
			case I.id.w:
				num = "5";
				break;
			case I.id.x:
				num = "6";
				break;
			case I.id.r:
				num = "7";
				break;
			case I.id.s:
				num = "8";
				break;
			case I.id.t:
				num = "9";
				break;
			// Only one decimal point is allowed in the mantissa, and none in the exponent; a
			// point past that adds nothing.
			case I.id.comma:
				if (processingEex || strNum.indexOf(".") >= 0)
					num = "";
				else
					num = ".";
				break;
			}
			if (processingEex) {
				strEex += num;
			} else {
				strNum += num;
			}
			Utils.logD("strNum = " + strNum, _logging);
			// Backspace in the exponent removes its last character. An exponent emptied this way
			// ends EEX, so further digits go back to the mantissa.
			if (key == I.id.bck) { // Backspace
				if (processingEex) {
					if (strEex.length() > 0) {
						strEex = strEex.substring(0, strEex.length() - 1);
					}
					if (strEex.length() == 0) {
						processingEex = false;
					}
				} else {
					if (strNum.length() > 0) {
						strNum = strNum.substring(0, strNum.length() - 1);
					}
				}
			}
			// An empty or lone-point mantissa reads as zero; for example, backspacing a single "5"
			// away sets X to 0.0.
			if (strNum.equals("") || strNum.equals(".")) {
				_calc.x = 0.0;
				processingEex = false;
			} else if (currentMode == readingMode.ReadingNumber) {
				try {
					// Partial input such as "12E" or "12E-" fails to parse, and the exception is
					// ignored, so X keeps its last value until the input is complete.
					if (processingEex) {
						_calc.x = new Double(strNum + "E" + strEex);
					} else {
						_calc.x = new Double(strNum);
					}
				} catch (Exception e) {
				}
			} else {
				_calc.x = new Double(num);
				_calc.enter(false, true);
			}
		}
	}

	/**
	 * Completes an ST prompt: X, Y, Z, T or L names the stack register, and the command runs with
	 * it, IND if _indirect was set. The integer passed is still 0 because no digit is typed before
	 * ST. Backspace cancels, and any other key is ignored.
	 */
	private void getStackLetter(int key) {
		if (key == I.id.x || key == I.id.y || key == I.id.z || key == I.id.t
				|| key == I.id.l) {
			String reg = idToStackLetter(key);
			if (_func.getBool() == 1) { // XTEST command
				toastMsg("test: " + cmd + (_indirect ? " IND " : " ") + reg);
				_calc.test(cmd, _intPromptRes, _indirect, reg);
				dispMessage = false;
				reset();
			} else { // XEQ command
				toastMsg("xeq: " + cmd + (_indirect ? " IND " : " ") + reg);
				_calc.xeq(cmd, _intPromptRes, _indirect, reg);
				dispMessage = false;
				reset();
			}
		} else if (key == I.id.bck) {
			reset();
		}
	}

	/**
	 * Maps only the five keys that getStackLetter accepts; any other key falls through to "L".
	 */
	private String idToStackLetter(int key) {
		String letter;
		if (key == I.id.x) {
			letter = "X";
		} else if (key == I.id.y) {
			letter = "Y";
		} else if (key == I.id.z) {
			letter = "Z";
		} else if (key == I.id.t) {
			letter = "T";
		} else {
			letter = "L";
		}
		return letter;
	}

	/**
	 * Collects an integer argument of up to two digits. Before any digit, comma selects a stack
	 * register (ST) and SHIFT selects IND, but only for functions whose getIndir is 1. Keys a to j
	 * give the values 1 to 10 and run at once, while a digit starts the number and the next key
	 * completes it. The command runs as a test when getBool is 1 and through xeq otherwise.
	 */
	private void getIntArg(int key) {
		finished = false;
		boolean isNumerical = isNumericalKey(key);
		// SHIFT only reaches this method because isModeKey does not consume it in ReadingIntArg.
		if (_intPromptNo == 0 && //
				(key == I.id.comma || key == I.id.shift)) {
			if (key == I.id.comma) { // ST
				if (_func.getIndir() != 1) // No indirect support for this
					// function
					return;
				currentMode = readingMode.ReadStackLetter;
				displayMSG = cmd + (_indirect ? " IND ST _" //
						: " ST _");
			} else if (key == I.id.shift) { // IND
				if (_func.getIndir() != 1) // No indirect support for this
					// function
					return;
				_indirect = true;
				displayMSG = cmd + " IND __";
			}
			dispMessage = true;
		} else if (_intPromptNo == 0) {
			if (key == I.id.bck) {
				Utils.logD("BCK 1.", _logging);
				reset();
			} else if ((keya2j2int(key) != 0)) {
				int val = keya2j2int(key);
				if (_func.getIndir() == 1) { // Indirect addressing enabled for
												// function
					if (_func.getBool() == 1) { //
						toastMsg("test: " + cmd + (_indirect ? " IND " : "")
								+ val);
						_calc.test(cmd, val, _indirect, null);
						dispMessage = false;
						reset();
					} else {
						toastMsg("xeq: " + cmd + (_indirect ? " IND " : "")
								+ val);
						_calc.xeq(cmd, val, _indirect, null);
						dispMessage = false;
						reset();
					}
				} else { // No indirect addressing for this function
					if (_func.getBool() == 1) {
						toastMsg("test: " + cmd + " " + val);
						_calc.test(cmd, val);
						dispMessage = false;
						reset();
					} else {
						toastMsg("xeq: " + cmd + " " + val);
						_calc.xeq(cmd, val);
						dispMessage = false;
						reset();
					}
				}
			} else if (isNumerical && key != I.id.o) {
				key2int(key);

				// CATALOG takes a single digit and, instead of executing, hands it on through
				// catalog and catalogPressed.
				if (cmd.equals("CATALOG")) {
					catalogPressed = true;
					catalog = _intPromptRes;
					dispMessage = false;
					reset();
				} else {
					displayMSG = cmd + (_indirect ? " IND " : " ")
							+ _intPromptRes + "_";
					dispMessage = true;
				}
			}
		} else { // Second digit of the argument
			// Backspace after one digit clears the value but keeps IND, returning to the empty
			// prompt.
			if (key == I.id.bck) {
				Utils.logD("BCK 2.", _logging);
				_intPromptNo = 0;
				_intPromptRes = 0;
				displayMSG = cmd + (_indirect ? " IND" : "") + " __";
				dispMessage = true;
			} else if (key != I.id.o) {
				key2int(key);
				if (_func.getIndir() == 1) { // Indirect addressing enabled for
												// function
					if (_func.getBool() == 1) { // XTEST command
						toastMsg("test: " + cmd + (_indirect ? " IND " : " ")
								+ _intPromptRes);
						_calc.test(cmd, _intPromptRes, _indirect, null);
						reset();
					} else { // XEQ command
						toastMsg("xeq: " + cmd + (_indirect ? " IND " : " ")
								+ _intPromptRes);
						_calc.xeq(cmd, _intPromptRes, _indirect, null);
						reset();
					}
				} else { // No indirect addressing for this function
					if (_func.getBool() == 1) {
						toastMsg("test: " + cmd + " " + _intPromptRes);
						_calc.test(cmd, _intPromptRes);
						reset();
					} else {
						toastMsg("xeq: " + cmd + " " + _intPromptRes);
						_calc.xeq(cmd, _intPromptRes);
						reset();
					}
				}
			}
		}
	}

	/**
	 * Handles a key outside any prompt. Unshifted numerical keys other than backspace and CHS
	 * start number entry when ALPHA is off. Other keys are looked up as functions, which then run
	 * at once, drive the programme runner, or open the prompt their argument kind needs.
	 */
	private void waitingMode(int key) {
		// Numerical keys other than backspace and CHS start number entry
		if (isNumericalKey(key) && !isShifted && !isAlpha
				&& (key != I.id.bck) && (key != I.id.o)) {
			_calc.enter(false, true);

			strNum = "";
			// EEX as the first key gives a mantissa of 1, so EEX then 3 enters 1E3 = 1000.
			if (key == I.id.p) {
				strNum = "1";
				processingEex = true;
			}
			currentMode = readingMode.ReadingNumber;
			num(key);
		} else { // Look up the function assigned to the key
			// Lookup order is the key at its current shift level and USER state. A SHIFT key with
			// nothing found is retried unshifted, and in USER mode a key with nothing found is
			// retried without USER assignments.
			_func = _sqlhelper.getFunctions(_db, key, isShifted, isUser);
			if (_func == null && key == I.id.shift) { // Third level calculator
														// functions
				_func = _sqlhelper.getFunctions(_db, key, false, isUser);
			}
			if (isUser && _func == null) {
				_func = _sqlhelper.getFunctions(_db, key, isShifted, false);
			}
			if (_func == null) {
				String msg;
				msg = _cont.getString(R.string.noFunctionAssigned) + " ("
						+ key + ")";
				Utils.toastMsg(_cont, msg);
			} else {
				cmd = _func.getFunc();
				args = _func.getArg();
				Utils.logD("Function: " + cmd + " Arguments: " + args, _logging);
				// Type 1 marks programme control. Only SST, BST and R/S act, and only once the
				// runner holds a programme.
				if (_func.getType() == 1) { //
					if (currentRunner == null || !currentRunner.isInitialized()) {
						Utils.toastMsg(_cont,
								_cont.getText(R.string.NoProgramLoaded)
										.toString());
					} else {
						if (cmd.equals("SST")) {
							currentRunner.sst();
						} else if (cmd.equals("BST")) {
							currentRunner.bst();
						} else if (cmd.equals("R/S")) {
							currentRunner.run();
						}
					}
					reset();
					isShifted = false;
				} else if (((key == I.id.bck) && isShifted)
						&& (cmd.equals("CLA") || cmd.equals("CLX"))) { // CLx
					// command
					cmd = "CLX"; // Change function to clear X register
					toastMsg("xeq: " + cmd);
					_calc.xeq(cmd);
					isShifted = false;

				} else {
					isShifted = false;
					if (args.equals("0")) {
						if (_func.getBool() == 1) {
							toastMsg("test: " + cmd);
							_calc.test(cmd);
						} else {
							toastMsg("xeq: " + cmd);
							_calc.xeq(cmd);
						}
						reset();
					} else
					// XEQ that needs additional parameters
					if (args.equals("I")) {
						dispMessage = true;
						displayMSG = cmd + " __";
						currentMode = readingMode.ReadingIntArg;
					} else if (args.equals("S")) {// STRING
						dispMessage = true;
						displayMSG = cmd + " __";
						currentMode = readingMode.ReadingStringArg;
					} else if (args.equals("SI")) {// STRING THEN INT
						dispMessage = true;
						displayMSG = cmd + " __";
						currentMode = readingMode.ReadingStringThenInt;
					}
				}
			}

		}
	}

	/**
	 * Returns true when the key was consumed as a mode toggle, so keyPress skips the handlers.
	 * SHIFT passes through during an integer prompt, where it means IND, and ALPHA passes through
	 * during name prompts, where it opens and closes the name. Otherwise ALPHA flips ALPHA mode
	 * both here and on the calculator.
	 */
	private boolean isModeKey(int key) {
		boolean res = true;
		switch (key) {
		case I.id.shift:
			if (currentMode == readingMode.ReadingIntArg) { // Indexed register
															// arg for
															// Functions
				res = false;
			} else if (currentMode == readingMode.ReadingKey ||// ASN arg
					currentMode == readingMode.ReadingStringArg) {// XEQ arg
				isShifted = !isShifted;
				dispMessage = true;
			} else {
				isShifted = !isShifted;
			}
			break;
		case R.id.user:
			isUser = !isUser;
			break;
		case R.id.prgm:
			isPrgm = !isPrgm;
			break;
		case R.id.alpha:
			if (currentMode == readingMode.ReadingStringArg || //
					currentMode == readingMode.ReadingStringThenInt || //
					currentMode == readingMode.ReadingFunc) {
				res = false;
				break;
			} else if (currentMode == readingMode.ReadingStringArg) {
				dispMessage = true;
				break;
			}
			Utils.logD("Changing ALPHA mode", _logging);
			isAlpha = !isAlpha;
			_calc.alphamode = isAlpha;
			Utils.logD("To: " + _calc.alphamode, _logging);
			// Turning ALPHA on enters ALPHA editing. Turning it off calls reset, which reads
			// alphamode and returns to Waiting.
			if (_calc.alphamode) {
				finished = false;
				currentMode = readingMode.ReadingAlpha;
				break;
			} else {
				reset();
				break;
			}
		default:
			res = false;
		}
		return res;
	}

	/**
	 * Clears the pending command and argument state, takes ALPHA mode from the calculator (AON and
	 * AOFF set it there) and goes back to ALPHA entry while it is on. It does not clear strNum,
	 * displayMSG, dispMessage or isUser.
	 */
	private void reset() {
		isAlpha = _calc.alphamode;
		isShifted = false;
		currentMode = isAlpha ? readingMode.ReadingAlpha : readingMode.Waiting;
		_intPromptNo = 0;
		_intPromptRes = 0;
		_indirect = false;
		_readingStringArg = false;
		cmd = "";
		_newCmd = "";
	}

	/**
	 * Maps keys a to j to 1 to 10 and every other key to 0, so 0 also means "not a letter key".
	 */
	private int keya2j2int(int key) {
		int res = 0;
		switch (key) {
		case I.id.a:
			res = 1;
			break;
		case I.id.b:
			res = 2;
			break;
		case I.id.c:
			res = 3;
			break;
		case I.id.d:
			res = 4;
			break;
		case I.id.e:
			res = 5;
			break;
		case I.id.f:
			res = 6;
			break;
		case I.id.g:
			res = 7;
			break;
		case I.id.h:
			res = 8;
			break;
		case I.id.i:
			res = 9;
			break;
		case I.id.j:
			res = 10;
			break;
		}
		return (res);
	}

	/**
	 * Command toasts appear only while the calculator's showcmd is set, at the top centre of the
	 * screen.
	 */
	private void toastMsg(String msg) {
		if (_calc.showcmd) {
			Toast toast = Toast.makeText(_cont, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Adds the digit for key to the integer prompt value, shifting the earlier value one place
	 * left while it is below 10. Example: 4 then 2 gives 0*10+4 = 4, then 4*10+2 = 42. A value of
	 * 10 or more is replaced by the new digit, and keys outside the table count as 0. Each call
	 * increments _intPromptNo.
	 */
	private void key2int(int key) {
		int res = 0;
		switch (key) {
		case I.id.r:
			res = 7;
			break;
		case I.id.s:
			res = 8;
			break;
		case I.id.t:
			res = 9;
			break;
		case I.id.v:
			res = 4;
			break;
		case I.id.w:
			res = 5;
			break;
		case I.id.x:
			res = 6;
			break;
		case I.id.z:
			res = 1;
			break;
		case I.id.equal:
			res = 2;
			break;
		case I.id.quest:
			res = 3;
			break;
		case I.id.space:
			res = 0;
			break;
		}
		if (_intPromptRes < 10) {
			_intPromptRes *= 10;
			_intPromptRes += res;
		} else {
			_intPromptRes = res;
		}
		_intPromptNo++;
	}

	/**
	 * These keys keep ReadingNumber going; any other key ends it.
	 */
	private boolean isNumericalKey(int key) {
		boolean res = false;
		// Digits, backspace, CHS, EEX and decimal point
		if (key == I.id.r || //
				key == I.id.s || //
				key == I.id.t || //
				key == I.id.v || //
				key == I.id.w || //
				key == I.id.x || //
				key == I.id.z || //
				key == I.id.equal || //
				key == I.id.quest || //
				key == I.id.space || //
				key == I.id.bck || //
				key == I.id.o || //
				key == I.id.p || //
				key == I.id.comma //
		) {
			res = true;
		}
		return res;
	}

	/**
	 * Converts a key to the character it types in ALPHA or name entry. Shifted keys give
	 * lower-case a to e, digits and arithmetic and comparison symbols; unshifted keys give
	 * upper-case letters and punctuation. Keys with no case give an empty string.
	 */
	private String idToChar(int i) {
		String res = "";
		if (isShifted) {
			switch (i) {
			case I.id.a:
				res = "a";
				break;
			case I.id.b:
				res = "b";
				break;
			case I.id.c:
				res = "c";
				break;
			case I.id.d:
				res = "d";
				break;
			case I.id.e:
				res = "e";
				break;
			case I.id.f:
				res = "\u03a3";
				break;
			case I.id.g:
				res = "%";
				break;
			case I.id.h:
				res = "\u2260";
				break;
			case I.id.i:
				res = "<";
				break;
			case I.id.j:
				res = ">";
				break;
			case I.id.k:
				res = "K";
				break;
			case I.id.l:
				res = "L";
				break;
			case I.id.m:
				res = "M";
				break;
			case I.id.n:
				res = "\u2191";
				break;
			case I.id.o:
				res = "<";
				break;
			case I.id.p:
				res = "$";
				break;
			case I.id.q:
				res = "-";
				break;
			case I.id.r:
				res = "7";
				break;
			case I.id.s:
				res = "8";
				break;
			case I.id.t:
				res = "9";
				break;
			case I.id.u:
				res = "+";
				break;
			case I.id.v:
				res = "4";
				break;
			case I.id.w:
				res = "5";
				break;
			case I.id.x:
				res = "6";
				break;
			case I.id.y:
				res = "*";
				break;
			case I.id.z:
				res = "1";
				break;
			case I.id.equal:
				res = "2";
				break;
			case I.id.quest:
				res = "3";
				break;
			case I.id.colon:
				res = "/";
				break;
			case I.id.space:
				res = "0";
				break;
			case I.id.comma:
				res = ".";
				break;

			}
		} else {

			switch (i) {
			case I.id.a:
				res = "A";
				break;
			case I.id.b:
				res = "B";
				break;
			case I.id.c:
				res = "C";
				break;
			case I.id.d:
				res = "D";
				break;
			case I.id.e:
				res = "E";
				break;
			case I.id.f:
				res = "F";
				break;
			case I.id.g:
				res = "G";
				break;
			case I.id.h:
				res = "H";
				break;
			case I.id.i:
				res = "I";
				break;
			case I.id.j:
				res = "J";
				break;
			case I.id.k:
				res = "K";
				break;
			case I.id.l:
				res = "L";
				break;
			case I.id.m:
				res = "M";
				break;
			case I.id.n:
				res = "N";
				break;
			case I.id.o:
				res = "O";
				break;
			case I.id.p:
				res = "P";
				break;
			case I.id.q:
				res = "Q";
				break;
			case I.id.r:
				res = "R";
				break;
			case I.id.s:
				res = "S";
				break;
			case I.id.t:
				res = "T";
				break;
			case I.id.u:
				res = "U";
				break;
			case I.id.v:
				res = "V";
				break;
			case I.id.w:
				res = "W";
				break;
			case I.id.x:
				res = "X";
				break;
			case I.id.y:
				res = "Y";
				break;
			case I.id.z:
				res = "Z";
				break;
			case I.id.equal:
				res = "=";
				break;
			case I.id.quest:
				res = "?";
				break;
			case I.id.colon:
				res = ":";
				break;
			case I.id.space:
				res = " ";
				break;
			case I.id.comma:
				res = ",";
				break;

			}
		}
		return res;
	}

	/**
	 * Selects the handler that keyPress sends non-mode keys to; reset chooses between Waiting and
	 * ReadingAlpha.
	 */
	public enum readingMode {
		Waiting, 
		ReadingFunc, 
		ReadingIntArg, 
		ReadingStringArg, 
		ReadingNumber, 
		ReadingAlpha, 
		ReadingStringThenInt, 
		ReadingKey,
		ReadStackLetter
	};

}
