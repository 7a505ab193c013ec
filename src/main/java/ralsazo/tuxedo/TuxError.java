/*
 * Joins function name and message, keeping the ATMI error code and the service's user return code
 * apart.
 */
package ralsazo.tuxedo;

/** A failed ATMI call, with tperrno, tpurcode and the message. */
public class TuxError extends Exception {
	protected int errno;
	protected int user_errno;

	TuxError(int errno, int user_errno, String msg, String funcName) {
		super(funcName + ": " + msg);
		this.errno = errno;
		this.user_errno = user_errno;
	}
}
