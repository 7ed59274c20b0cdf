package dk.raldetor.hp41.types;

/**
 * Plain data holder with no validation. The int fields start at 0 and func and arg at null until
 * set, so a caller cannot tell an unset value from an explicit 0.
 */
public class Function {

    private String func;

    private int prog;

    private int type;

    private int impl;

    private int bool;

    private int indir;

    private String arg;

    /**
     * @return Returns the func.
     */
    public String getFunc() {
        return func;
    }

    /**
     * @param func
     *        The function to be set.
     */
    public void setFunc(String func) {
        this.func = func;
    }

    /**
     * @return Returns the prog.
     */
    public int getProg() {
        return prog;
    }

    /**
     * @param prog
     *        The prog to set.
     */
    public void setProg(int prog) {
        this.prog = prog;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @param type
     *        The type to set.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return Returns the impl.
     */
    public int getImpl() {
        return impl;
    }

    /**
     * @param impl
     *        The impl to set.
     */
    public void setImpl(int impl) {
        this.impl = impl;
    }

    /**
     * @return Returns the bool.
     */
    public int getBool() {
        return bool;
    }

    /**
     * @param bool
     *        The bool to set.
     */
    public void setBool(int bool) {
        this.bool = bool;
    }

    /**
     * @return Returns the indir.
     */
    public int getIndir() {
        return indir;
    }

    /**
     * @param indir
     *        The indir to set.
     */
    public void setIndir(int indir) {
        this.indir = indir;
    }

    /**
     * @return Returns the arg.
     */
    public String getArg() {
        return arg;
    }

    /**
     * @param arg
     *        The arg to set.
     */
    public void setArg(String arg) {
        this.arg = arg;
    }
}
