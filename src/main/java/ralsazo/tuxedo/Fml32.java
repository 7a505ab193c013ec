/*
 * Wraps an FML32 fielded buffer that lives natively behind the inherited peer handle. Most
 * operations are native and keyed by an integer field id. Each overload that takes a field name
 * first resolves it with Fldid, so errors from the name lookup surface before the buffer is
 * touched. CFget and Fget are plain aliases for CFfind and Ffind. A cursor of three fields (field
 * id, occurrence, done flag) is reset by IterationInit and serves the native Fnext when walking
 * every field.
 */
package ralsazo.tuxedo;

public class Fml32 extends TpType {
    protected int currentFieldId;
    protected int currentOccurrence;
    protected boolean iterationDone;


    /**
     * Returns null.
     */
    public byte[] getData() {
        // Because this override returns null, the inherited toString also yields null for an FML32
        // buffer.
        return null;
    }

    /**
     * Returns null.
     */
    public String getDataAsString() {
        return null;
    }
    
    /**
     * Adopts an already allocated native buffer without calling tpalloc; the cursor keeps Java
     * defaults 0, 0 and false, so iterationDone starts false here but true in the public
     * constructors.
     */
    protected Fml32( long peer ) {
        this.peer = peer;
    }

    /**
     * Allocates a 2048-byte FML32 buffer with an empty subtype; iterationDone true means no walk
     * is in progress until IterationInit is called.
     */
    public Fml32() throws TuxError {
        peer = tpalloc(TpType.FMLTYPE32, "", 2048);
        this.currentFieldId = FIRSTFLDID;
        this.currentOccurrence = 0;
        this.iterationDone = true;
    }


    /**
     * Same as the no-argument constructor, but mb sets the size passed to tpalloc.
     */
    public Fml32(int mb) throws TuxError {
        peer = tpalloc(TpType.FMLTYPE32, "", mb);
        this.currentFieldId = FIRSTFLDID;
        this.currentOccurrence = 0;
        this.iterationDone = true;
    }
	



    /*
    ** Fielded Buffer Manipulation Functions ( Standard Library )
    */

    public static native int 		Fldid( final String name ) throws FmlError;
	public static native int 		Fldtype( final int fieldID ) throws FmlError;
	/**
	 * Resolves the name to an id first, so a lookup failure throws from Fldid before any type
	 * query.
	 */
	public static 			 int 	Fldtype( final String name ) throws FmlError{
		return Fldtype(Fldid(name));
	}
	public static  native int 		Fldno( final int fieldID ) throws FmlError;
    public static native String 	Fname( final int fieldID ) throws FmlError;
    public native int  				Fchksum() throws FmlError;
    public native int  				Fcmp( final Fml32 f1 ) throws FmlError;
    public native void 				Fconcat( final Fml32 f1 ) throws FmlError, TuxError;
    public native void 				Fcpy( final Fml32 f1) throws FmlError, TuxError;
    public native void 				Findex( final int dim ) throws FmlError, TuxError;
    public native int  				Funindex() throws FmlError;
    public native void 				Ffprint() throws FmlError;

    /*
    ** Fielded Buffer Manipulation Functions ( Convenience Library )
    */
    public native void CFadd(  int fldId, Object value ) throws FmlError, TuxError;
    public void CFadd(  final String fieldName, Object value ) throws FmlError, TuxError { CFadd( Fldid(fieldName), value ); }

    public native void CFchg(  int fldId,  int occ, Object value ) throws FmlError, TuxError;
    public void CFchg(  final String fieldName, final int occ, Object value ) throws FmlError, TuxError{
		CFchg( Fldid(fieldName), occ, value );
	}



    public native  Object CFfind( final int fldId,  final int occurrence, final int type ) throws FmlError;
    public  Object CFfind(final String name, final int occurrence, final int type ) throws FmlError {
        return CFfind(Fldid(name), occurrence, type);
    }
    
    
    public native  int CFfindocc( final int fldId, final Object value, final int occurrence ) throws FmlError;
    /**
     * The name-based counterpart of CFfindocc, returning whatever it reports for the resolved id.
     */
    public int CFfind( final String name, final Object value, final int occurrence ) throws FmlError {
        return CFfindocc(Fldid(name), value, occurrence);
    }



    /**
     * Alias of CFfind with the same arguments and result.
     */
    public  Object CFget(final int fieldId, final int occurrence, final int type) throws FmlError {
        return CFfind(fieldId, occurrence, type);
    }

    public  Object CFget( final String fieldName, final int occurrence, final int type ) throws FmlError {
        return CFfind( Fldid(fieldName), occurrence, type );
    }



    /******************************************************************************/
    /*** ATMI Library methods (non-convenience)                                  ***/
    /******************************************************************************/
    public native void Fadd(  final int fieldID,  Object value )  throws FmlError, TuxError;
    public void Fadd(  final String fieldName,  Object value ) throws FmlError, TuxError{
		Fadd( Fldid(fieldName), value );
	}
    
    public native void Fadds(  final int fieldID,   String value )  throws FmlError, TuxError;
    /**
     * Java picks this overload over the Object one when the argument is typed String, so the call
     * goes to Fadds.
     */
    public void Fadd(  final String fieldName,   String value ) throws FmlError, TuxError{
		Fadds( Fldid(fieldName), value );
	}
    
    
    public native void Fappend(  final int fieldID,  Object value )  throws FmlError, TuxError;
    public void Fappend(  final String fieldName,  Object value ) throws FmlError, TuxError{
		Fappend( Fldid(fieldName), value );
	}
    
    
    public native void Fchg(  final int fieldID,  final int occurrenceNumber, Object value )  throws FmlError, TuxError ;
    public void Fchg(  final String fieldName,  final int occurrenceNumber, Object value )  throws FmlError, TuxError {
        Fchg( Fldid(fieldName), occurrenceNumber, value );
    }
    public native void Fchgs(  final int fieldID,  final int occurrenceNumber, String value )  throws FmlError, TuxError ;
    public void Fchgs(  final String fieldName,  final int occurrenceNumber, String value )  throws FmlError, TuxError {
        Fchgs( Fldid(fieldName), occurrenceNumber, value );
    }
    
    
    
    public native void Fdel(  final int fieldID,  final int occurrenceNumber )  throws FmlError;
    public void Fdel(  final String fieldName,  final int occurrenceNumber ) throws FmlError{
          Fdel(  Fldid(fieldName),  occurrenceNumber );
    }

    
    public native void Fdelall(  final int fieldID ) throws FmlError;
    public void Fdelall(  final String fieldName ) throws FmlError{ Fdelall( Fldid(fieldName)); }

    

    public native void Fdelete( final int[] fieldIDs ) throws FmlError;
    /**
     * All names are resolved before any delete, so if a lookup throws, the buffer is untouched. An
     * empty array passes an empty id array to the native call.
     */
    public void Fdelete (  final String[] fieldNames ) throws FmlError    {

        int len = fieldNames.length;
        int[] fieldIds = new int[len];

        for ( int i = 0; i < len; i++ ){
            fieldIds[i] = Fldid( fieldNames[i] );
        }
        Fdelete( fieldIds );
    }


    public native  Object Ffind(  final int fieldID,  final int occurrence )  throws FmlError;
    public  Object Ffind(  final String fieldName,  final int occurrence ) throws FmlError {
        return Ffind( Fldid(fieldName), occurrence );
    }



    /**
     * Alias of Ffind, the form without a type argument.
     */
    public  Object Fget(  final int fieldID,  final int occurrence )  throws FmlError {
        return Ffind(fieldID, occurrence);
    }

    public  Object Fget(  final String fieldName,  final int occurrence ) throws FmlError {
        return Ffind( Fldid(fieldName), occurrence );
    }

    /******************************************************************************/
    /*** Iteration Methods                                                      ***/
    /******************************************************************************/

    public boolean IsIterationDone() {
        return this.iterationDone;
    }

    /**
     * Exposes the cursor as the native iteration left it.
     */
    public int CurrentFieldId() {
        return this.currentFieldId;
    }

    public int CurrentOccurrence() {
        return this.currentOccurrence;
    }

    /**
     * Init fields for iteration over all fields
     */
    public void IterationInit() {
        // FIRSTFLDID equals BADFLDID, so the walk restarts from id 0 at occurrence 0 and is marked
        // active.
        this.currentFieldId = FIRSTFLDID;
        this.currentOccurrence = 0;
        this.iterationDone = false;
    }

    /**
     * Returns the next FML field according to currentFieldId and currentOccurrence.
     * Call IterationInit() before starting a new iteration over the fields.
     */
    public native Object Fnext(boolean first) throws FmlError;

    public native boolean Fpres(int fieldID, int occurrenceNumber) throws FmlError;

    /**
     * Name-based presence check; occurrenceNumber is passed through unchanged.
     */
    public boolean Fpres(String fieldName, int occurrenceNumber) throws FmlError {
        return Fpres(Fldid(fieldName), occurrenceNumber);
    }


    public native int Foccur(int fieldID) throws FmlError;

    /**
     * Counts occurrences of the field whose id Fldid resolves from the name.
     */
    public int Foccur(String fieldName) throws FmlError {
        return Foccur(Fldid(fieldName));
    }



}
