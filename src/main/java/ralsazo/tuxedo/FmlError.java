/*
 * Prefixes the message with the failing function's name and keeps the FML32 error code.
 */
package ralsazo.tuxedo;

/** A failed FML32 call, with Ferror32 and its message. */
public class FmlError extends Exception {
	protected int errno;

	FmlError(int errno, String msg, String funcName) {
		super(funcName + ": " + msg);
		this.errno = errno;
	}
}
