/*
 * Sets the FML32 field-table directory and file before tpinit, sends a three-field buffer to ECHO,
 * prints the reply and leaves the application.
 */
import ralsazo.tuxedo.*;

/** Calls the ECHO service with an FML32 buffer and prints the reply. */
public class Example {
	public static void main(String[] args) throws Exception {
		new TuxLoader();
		ATMI.tuxputenv("FLDTBLDIR32", "example");
		ATMI.tuxputenv("FIELDTBLS32", "fields");
		ATMI.tpinit();
		Fml32 request = new Fml32();
		request.Fadd("NAME", "Ada");
		request.Fadd("ID", 42L);
		request.Fadd("AMOUNT", 12.5);
		Fml32 reply = (Fml32) ATMI.tpcall("ECHO", request, 0);
		reply.Ffprint();
		ATMI.tpterm();
	}
}
