/*
 * Extends TuxError with a TpType buffer, null by default, which can be attached after construction
 * through setTpType.
 */
package ralsazo.tuxedo;

public class TuxApplicationError extends TuxError {
    protected TpType tpdata = null;

    TuxApplicationError(int errno, int user_errno, String msg, String funcName) {
        super(errno, user_errno, msg, funcName);
    }

    public void setTpType(TpType tpdata) {
        this.tpdata = tpdata;
    }

    public TpType getTpType() {
        return this.tpdata;
    }


}
