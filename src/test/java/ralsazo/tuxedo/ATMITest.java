/*
 * Exercises the ATMI wrapper through typed buffers, environment variables, joining and leaving,
 * synchronous and asynchronous calls to the ECHO and FAIL services, transactions and contexts. The
 * static block runs TuxLoader once, before any test touches a buffer.
 */
package ralsazo.tuxedo;

import static org.junit.Assert.*;

import org.junit.Test;

public class ATMITest {
	static {
		new TuxLoader();
	}

	static TpType str(String s) throws TuxError {
		TpType t = new TpType("STRING");
		t.setData(s);
		return t;
	}

	@Test
	public void buffersRoundTrip() throws TuxError {
		// The zero byte in the middle of the CARRAY data must come back intact.
		TpType s = str("hello"), c = new TpType("CARRAY", "", 8);
		c.setData(new byte[] {1, 0, 2});
		assertEquals("hello", s.getDataAsString());
		assertArrayEquals(new byte[] {1, 0, 2}, c.getData());
		assertArrayEquals(new String[] {"CARRAY", ""}, c.tptypes());
		// A second destroy must not throw.
		c.destroy();
		c.destroy();
		try { new TpType("NOSUCH"); fail(); } catch (TuxError e) { assertEquals(6, e.errno); }
	}

	@Test
	public void environment() throws TuxError {
		// The NAME=value form and the separate name and value form must both read back.
		ATMI.tuxputenv("TT_A=b");
		ATMI.tuxputenv("TT_C", "d");
		assertEquals("bd", ATMI.tuxgetenv("TT_A") + ATMI.tuxgetenv("TT_C"));
	}

	@Test
	public void joinCallAndLeave() throws Exception {
		assertEquals(0, ATMI.tpinit("ada", "client", "pw", null, 0, new byte[] {1}));
		Fml32 in = new Fml32(), out = new Fml32(16);
		// The id is built by hand: FML32 keeps the field type above bit 25 and the field number,
		// here 1002, below it.
		in.Fadd(TpType.FLD_LONG << 25 | 1002, 42);
		// The reply is written into the caller's 16-byte buffer, while the next call returns a new
		// buffer instead.
		ATMI.tpcall("ECHO", in, out, 0);
		assertEquals(0, out.Fcmp(in));
		assertEquals(0, ((Fml32) ATMI.tpcall("ECHO", in, 0)).Fcmp(in));
		TpType s = str("");
		ATMI.tpcall("ECHO", str("hello"), s, 0);
		assertEquals("hello", s.toString());
		ATMI.tpterm();
	}

	@Test
	public void failingAndUnknownServices() throws Exception {
		// FAIL must raise an application error that still carries the request buffer and sets
		// tpurcode to 1.
		try { ATMI.tpcall("FAIL", str("req"), 0); fail(); } catch (TuxApplicationError e) {
			assertEquals("req", e.getTpType().toString());
			assertEquals(1, ATMI.tpurcode());
		}
		try { ATMI.tpcall("NOSUCH", str("req"), 0); fail(); } catch (TuxError e) { assertEquals(6, e.errno); }
	}

	@Test
	public void asynchronousCalls() throws Exception {
		TpCallHandle a = ATMI.tpacall("ECHO", str("a"), 0), b = ATMI.tpacall("ECHO", str("b"), 0), any = new TpCallHandle(0);
		// Replies can be taken out of order: b is fetched by its handle, then TPGETANY yields a
		// and writes a's descriptor into the placeholder handle.
		assertEquals("b", ATMI.tpgetreply(b, 0).toString());
		TpType out = str("");
		ATMI.tpgetreply(any, out, ATMI.TPGETANY);
		assertEquals("a", out.toString());
		assertEquals(a.get(), any.get());
		assertEquals(0, ATMI.tpacall("ECHO", out, ATMI.TPNOREPLY).get());
		// a's reply was already consumed through TPGETANY, so asking for it again fails with errno
		// 2.
		try { ATMI.tpgetreply(a, 0); fail(); } catch (TuxError e) { assertEquals(2, e.errno); }
	}

	@Test
	public void transactionsAndContexts() throws Exception {
		ATMI.tpbegin(30, 0);
		assertTrue(ATMI.tpgetlev());
		try { ATMI.tpbegin(30, 0); fail(); } catch (TuxError e) { }
		ATMI.tpabort(0);
		assertFalse(ATMI.tpgetlev());
		try { ATMI.tpcommit(0); fail(); } catch (TuxError e) { }
		// With TPMULTICONTEXTS each tpinit gives a distinct context, tpsetctxt switches back to
		// the first, and after tpterm none is current.
		ATMI.tpinit(null, null, null, null, ATMI.TPMULTICONTEXTS, null);
		long c1 = ATMI.tpgetctxt(0);
		ATMI.tpinit(null, null, null, null, ATMI.TPMULTICONTEXTS, null);
		assertNotEquals(c1, ATMI.tpgetctxt(0));
		ATMI.tpsetctxt(c1, 0);
		assertEquals(c1, ATMI.tpgetctxt(0));
		ATMI.tpterm();
		assertEquals(ATMI.TPNULLCONTEXT, ATMI.tpgetctxt(0));
	}
}
