/*
 * Holds one programme line (line number, command, indirect and dot flags, string and integer
 * arguments) and converts it to and from an array of TableField entries. getListOfFields, getField
 * and setValues all use the same field order by index: LineNo, Cmd, indirect, dot, sArg, iArg. Any
 * change to that order must be made in all three methods together.
 */
package dk.raldetor.hp41.types;

import dk.raldetor.RecordEditor.types.TableField;

public class ProgrammeLine {

    private int LineNo;

    private String Cmd;

    private Integer iArg;

    private Boolean indirect;

    private Boolean dot;

    private String sArg;

    /**
     * Sets the array size in getListOfFields and must equal the number of fields built there and
     * the number of index cases in getField.
     */
    private static final int NO_OF_FIELDS = 6;

    private TableField[] listOfFields;

    public ProgrammeLine() {
    }

    /**
     * Builds a new array on each call and replaces the stored one. A null flag or integer argument
     * gives a null value, not the text "null".
     */
    public TableField[] getListOfFields() {
        listOfFields = new TableField[NO_OF_FIELDS];
        TableField field;
        int fieldNo = 0;

        field = new TableField();
        field.setName("LineNo");
        // LineNo is a primitive, so it always yields digits, e.g. 0 gives "0".
        field.setValue("" + LineNo);
        field.setType(1);
        // Only the line number is made read-only; the other fields keep the TableField default.
        field.setUpdateable(false);
        listOfFields[fieldNo++] = field;

        field = new TableField();
        field.setName("Cmd");
        field.setValue(Cmd);
        field.setType(0);
        listOfFields[fieldNo++] = field;

        field = new TableField();
        field.setName("indirect");
        field.setValue(indirect == null ? null : "" + indirect);
        field.setType(6);
        listOfFields[fieldNo++] = field;

        field = new TableField();
        field.setName("dot");
        field.setValue(dot == null ? null : "" + dot);
        field.setType(6);
        listOfFields[fieldNo++] = field;

        field = new TableField();
        field.setName("sArg");
        field.setValue(sArg);
        field.setType(0);
        listOfFields[fieldNo++] = field;

        field = new TableField();
        field.setName("iArg");
        field.setValue(iArg == null ? null : "" + iArg);
        field.setType(1);
        listOfFields[fieldNo++] = field;

        return listOfFields;
    }

    public int getFields() {
        return NO_OF_FIELDS;
    }

    /**
     * Unlike getListOfFields, null values come back as "" here, and an index outside 0 to 5 (e.g.
     * 7) also returns "".
     */
    public String getField(int fieldNo) {
        String res;

        switch (fieldNo) {
            case 0:
                res = new Integer(LineNo).toString();
                break;
            case 1:
                res = Cmd;
                break;
            case 2:
                res = indirect != null ? (indirect ? "true" : "false") : "";
                break;
            case 3:
                res = dot != null ? (dot ? "true" : "false") : "";
                break;
            case 4:
                res = sArg != null ? sArg : "";
                break;
            case 5:
                res = iArg != null ? new Integer(iArg.intValue()).toString() : "";
                break;

            default:
                res = "";
                break;
        }
        return res;
    }

    /**
     * @return the iArg
     */
    public Integer getiArg() {
        return iArg;
    }

    /**
     * @param iArg
     *        the iArg to set
     */
    public void setiArg(Integer iArg) {
        this.iArg = iArg;
    }

    /**
     * @return the indirect
     */
    public Boolean isIndirect() {
        return indirect;
    }

    /**
     * @param indirect
     *        the indirect to set
     */
    public void setIndirect(Boolean indirect) {
        this.indirect = indirect;
    }

    /**
     * @return the dot
     */
    public Boolean isDot() {
        return dot;
    }

    /**
     * @param dot
     *        the dot to set
     */
    public void setDot(Boolean dot) {
        this.dot = dot;
    }

    /**
     * @return the lineNo
     */
    public int getLineNo() {
        return LineNo;
    }

    /**
     * @param lineNo
     *        the lineNo to set
     */
    public void setLineNo(int lineNo) {
        this.LineNo = lineNo;
    }

    /**
     * @return the cmd
     */
    public String getCmd() {
        return Cmd;
    }

    /**
     * @param cmd
     *        the cmd to set
     */
    public void setCmd(String cmd) {
        this.Cmd = cmd;
    }

    /**
     * @return the sArg
     */
    public String getsArg() {
        return sArg;
    }

    /**
     * @param args
     *        the sArg to set
     */
    public void setsArg(String args) {
        this.sArg = args;
    }

    /**
     * Expects at least six entries in getListOfFields order. A null or non-numeric line number
     * makes Integer.valueOf throw NumberFormatException. Boolean.valueOf gives true only for
     * "true" in any case, so "yes" becomes false.
     */
    public void setValues(TableField[] data) {
        LineNo = Integer.valueOf(data[0].getValue());
        Cmd = data[1].getValue();
        // A null value stays null, as for dot below.
        indirect = data[2].getValue() == null ? null : Boolean.valueOf(data[2].getValue());
        dot = data[3].getValue() == null ? null : Boolean.valueOf(data[3].getValue());
        sArg = data[4].getValue();
        // Only null counts as absent; an empty string here throws NumberFormatException.
        iArg = data[5].getValue() != null ? Integer.valueOf(data[5].getValue()) : null;
    }

}
