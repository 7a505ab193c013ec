package ralsazo.tuxedo;

/**
 * The superclass of all Tuxedo buffer classes. This class is a thin gateway class
 * to the Tuxedo typed buffer. To declare a TpType (also generic buffer), a buffer
 * type name should be passed.
 * <p/>
 * Its subclasses like Fml32 implement a convenience layer over the buffer.
 * </p>
 *
 */
public class TpType {

    public static final String FMLTYPE = "FML";
    public static final String FMLTYPE32 = "FML32";

    /* Field types */
    public static final int FLD_SHORT = 0;        /* XD_SHORT type	*/
    public static final int FLD_LONG = 1;        /* XD_LONG type		*/
    public static final int FLD_CHAR = 2;        /* XD_CHAR type		*/
    public static final int FLD_FLOAT = 3;        /* XD_FLOAT type	*/
    public static final int FLD_DOUBLE = 4;        /* XD_DOUBLE type	*/
    public static final int FLD_STRING = 5;        /* XD_STRING type	*/
    public static final int FLD_CARRAY = 6;        /* XD_CARRAY type	*/
    public static final int FLD_INT = 7;        /* APPC_INTEGER type	*/
    public static final int FLD_DECIMAL = 8;        /* APPC_DECIMAL type	*/
    public static final int FLD_PTR = 9;        /* pointer		*/
    public static final int FLD_FML32 = 10;        /* FML32		*/
    public static final int FLD_VIEW32 = 11;        /* VIEW32		*/

    /**
     * FIRSTFLDID equals BADFLDID (0), which is also the start value for Fml32 iteration.
     */
    public static final int BADFLDID = 0;
    /* Name of first field */
    public static final int FIRSTFLDID = BADFLDID;

    /**
     * Address of the native buffer; 0 means none is allocated, or it was already freed.
     */
    protected long peer;

    protected native void tpfree(long buffer) throws TuxError;

    protected native long tpalloc(String type, String subtype, int mb) throws TuxError;

    /**
     * Default constructor: allocates no buffer.
     */
    protected TpType() {
        this.peer = 0;
    }

    protected TpType(long peer) {
        this.peer = peer;
    }

    /**
     * Creates a new Tuxedo buffer. This constructor calls tpalloc() to allocate a
     * buffer of the specified size.
     * <p/>
     *
     * @param type    Tuxedo type name as a String
     * @param subtype subtype name
     * @param mb      buffer size
     */
    public TpType(String type, String subtype, int mb) throws TuxError {
        peer = tpalloc(type, subtype, mb);
    }


    public TpType(String type, String subtype) throws TuxError {
        // Without a size, 2048 is allocated.
        peer = tpalloc(type, subtype, 2048);
    }


    public TpType(String type) throws TuxError {
        peer = tpalloc(type, "", 2048);
    }


    /**
     * Copies data from the specified Java byte array to the underlying Tuxedo buffer.
     * <p/>
     *
     * @param data byte array data to copy from
     */
    public native void setData(byte[] data) throws TuxError;


    /**
     * Copies data from the specified String to the underlying Tuxedo buffer.
     * <p/>
     *
     * @param data String to copy from
     */
    public native void setData(String data) throws TuxError;


    /**
     * Copies data from the underlying Tuxedo buffer to a Java byte array.
     */
    public native byte[] getData();


    public native String getDataAsString();


    public native String[] tptypes() throws TuxError;


    /**
     * May return null; Fml32 always does.
     */
    public String toString() {
        return getDataAsString();
    }


    /**
     * Free the underlying buffer.
     * <p/>
     * You must be certain that this method is called by only one context,
     * otherwise any undetermined behavior can be encountered.
     */
    protected void destroy() throws TuxError {
        // Only a non-zero peer is freed, and peer is reset in finally even if tpfree throws. A
        // later call, including the one from finalize, therefore never frees the same buffer
        // twice.
        if (peer != 0) {
            try {
                tpfree(peer);
            } finally {
                peer = 0;
            }
        }
    }

    /**
     * The finalize method is called by JVM garbage collector. When this peer
     * object is garbage collected, extra Tuxedo buffer(peer) is released
     */
    public void finalize() {
        // A finalizer cannot pass an exception on, so a failed free is dropped. Without an
        // explicit destroy, the buffer lives until the collector runs.
        try {
            destroy();
        } catch (TuxError error) {}
    }

}
