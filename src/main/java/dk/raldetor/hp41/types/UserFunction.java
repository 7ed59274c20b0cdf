package dk.raldetor.hp41.types;

/**
 * Holder tying a function name to a key id and a shift flag. keyid starts at 0 and shift at false
 * until set.
 */
public class UserFunction {

    private String func;

    private int keyid;

    private boolean shift;

    /**
     * @return Returns the func.
     */
    public String getFunc() {
        return func;
    }

    /**
     * @param func
     *        The func to set.
     */
    public void setFunc(String func) {
        this.func = func;
    }

    /**
     * @return Returns the keyid.
     */
    public int getKeyid() {
        return keyid;
    }

    /**
     * @param keyid
     *        The keyid to set.
     */
    public void setKeyid(int keyid) {
        this.keyid = keyid;
    }

    /**
     * @return Returns the shift.
     */
    public boolean isShift() {
        return shift;
    }

    /**
     * @param shift
     *        The shift to set.
     */
    public void setShift(boolean shift) {
        this.shift = shift;
    }
}
