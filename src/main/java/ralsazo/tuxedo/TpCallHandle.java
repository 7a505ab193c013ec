/*
 * Package-private mutable holder for the integer handle that tpacall's result carries to
 * tpgetreply.
 */
package ralsazo.tuxedo;

class TpCallHandle  {

    protected int callHandle;

    TpCallHandle( int callHandle ) {
        this.callHandle = callHandle;
    }

    public void set( int callHandle ) {
        this.callHandle = callHandle;
    }

    public int get() {
        return callHandle;
    }


}
