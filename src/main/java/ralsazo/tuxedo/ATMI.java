/*
 * Declares the Tuxedo ATMI flag constants and exposes the client calls as static methods, almost
 * all of them native. These cover start and end of a session, transactions, calls to services,
 * environment variables and context switching. Requests and replies travel in TpType buffers.
 * tpacall returns a TpCallHandle that is later handed to tpgetreply to collect the answer. The few
 * Java bodies only fill in defaults or build a string before passing control to the native side.
 */
package ralsazo.tuxedo;

public class ATMI {
    /**
     * Each flag is a distinct power of two so callers can OR several into one flags argument; bit
     * 0x4000 is not assigned here.
     */
    public static final int TPNOBLOCK 			= 0x00000001;
    public static final int TPSIGRSTRT 			= 0x00000002;
    public static final int TPNOREPLY 			= 0x00000004;
    public static final int TPNOTRAN 			= 0x00000008;
    public static final int TPTRAN 				= 0x00000010;
    public static final int TPNOTIME 			= 0x00000020;
    public static final int TPABSOLUTE 			= 0x00000040;
    public static final int TPGETANY 			= 0x00000080;
    public static final int TPNOCHANGE 			= 0x00000100;
    public static final int RESERVED_BIT1 		= 0x00000200;	/* reserved for future */
    public static final int TPCONV 				= 0x00000400;
    public static final int TPSENDONLY 			= 0x00000800;
    public static final int TPRECVONLY 			= 0x00001000;
    public static final int TPACK 				= 0x00002000;
    public static final int RESERVED_BIT3 		= 0x00008000;
    public static final int RESERVED_BIT4 		= 0x00010000;
    public static final int RESERVED_BIT5 		= 0x00020000;

    /**
     * 0x47 is 0x40 | 0x04 | 0x02 | 0x01, so the mask covers TPU_SIG, TPU_DIP, TPU_IGN and
     * TPU_THREAD.
     */
    public static final int TPU_MASK 			= 0x00000047;
    public static final int TPU_SIG 			= 0x00000001;/*signals/errors asynch.*/
    public static final int TPU_DIP 			= 0x00000002;	/* signals/errors when dispatch */
    public static final int TPU_IGN 			= 0x00000004;	/* ignore them all */

    /**
     * These reuse the values of TPNOTRAN, TPTRAN and TPNOTIME, so they must not be mixed with the
     * call flags in the same argument.
     */
    public static final int TPSA_FASTPATH 		= 0x00000008;
    public static final int TPSA_PROTECTED 		= 0x00000010;

    public static final int TPMULTICONTEXTS 	= 0x00000020;

    public static final int TPU_THREAD 			= 0x00000040;


    public static final int TPNULLCONTEXT 		= -2;
	public static final int TPINVALIDCONTEXT	= -1;


    public static native int tpinit(String usrname, String cltname, String passwd, String grpname, int flags, byte[] data) throws TuxError;
	/**
	 * Passes null for every name and for the data, and 0 for the flags, leaving all choices to the
	 * native side.
	 */
	public static int tpinit() throws TuxError {
		return tpinit(null, null, null, null, 0, null);
	}

    public static native void tpterm() throws TuxError;

    public static native void tpbegin(int trantime, int flags) throws TuxError;
    public static native boolean tpgetlev() throws TuxError;
    public static native void tpcommit(int flags) throws TuxError;
    public static native void tpabort(int flags) throws TuxError;

    /**
     * This form returns a reply buffer; the four-argument overload below instead writes the reply
     * into the odata buffer the caller supplies.
     */
    public static native TpType tpcall(String svc, TpType idata, int flags) throws TuxError;
    public static native void tpcall(String svc,  TpType idata,  TpType odata, int flags) throws TuxError;

    public static native TpCallHandle tpacall(String svc, TpType idata, int flags) throws TuxError;
    public static native TpType tpgetreply(TpCallHandle handle, int flags) throws TuxError;
    public static native void tpgetreply(TpCallHandle handle, TpType odata, int flags) throws TuxError;

    public static native int 	tpurcode();
    
    
    public static native void tuxputenv( String envString ) throws TuxError;
    /**
     * Builds the single "NAME=VALUE" form, so ("A", "1") becomes "A=1"; Java concatenation turns a
     * null argument into the text "null".
     */
    public static void tuxputenv(String envName, String envValue) throws TuxError {
    	tuxputenv( envName + "=" + envValue );
    }
    public static native String tuxgetenv( String envName );
    
    /**
     * Besides TuxError, this is declared to throw UnsupportedOperationException, as is tpgetctxt.
     */
    public static native void tpsetctxt( long context, int flags ) throws TuxError, UnsupportedOperationException;
    public static native long tpgetctxt( int flags ) throws TuxError, UnsupportedOperationException;
    
}
