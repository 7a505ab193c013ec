/*
 * Checks FML32 field-table lookup, typed add, change and read, converting access, deletion,
 * iteration and whole-buffer operations. All of it uses the field tables named in the class setup
 * before any test runs.
 */
package ralsazo.tuxedo;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class Fml32Test {
	@BeforeClass
	public static void fieldTables() throws TuxError {
		new TuxLoader();
		ATMI.tuxputenv("FLDTBLDIR32", "example");
		ATMI.tuxputenv("FIELDTBLS32", "fields");
	}

	@Test
	public void fieldTable() throws FmlError {
		int id = Fml32.Fldid("ID");
		// ID is field number 1002, with type value 1 in the bits above 25.
		assertEquals(1 << 25 | 1002, id);
		assertEquals(TpType.FLD_STRING, Fml32.Fldtype("NAME"));
		assertEquals("ID1002", Fml32.Fname(id) + Fml32.Fldno(id));
		try { Fml32.Fldid("NOSUCH"); fail(); } catch (FmlError e) { assertEquals(8, e.errno); }
	}

	@Test
	public void addChangeAndRead() throws Exception {
		Fml32 f = new Fml32(64);
		f.Fadd("QTY", (short) 3);
		f.Fadd(Fml32.Fldid("ID"), 7);
		// The text "8" is converted to ID's type and becomes a second occurrence, read back as 8L.
		f.Fadds(Fml32.Fldid("ID"), "8");
		f.Fadd("CODE", 'x');
		f.Fadd("RATE", 1.5f);
		f.Fappend("AMOUNT", 2.25);
		f.Fchgs("AMOUNT", 0, "4.5");
		// Changing occurrence 1 of a field that has no occurrences leaves occurrence 0 as an empty
		// string, as the assertion expects.
		f.Fchg("NAME", 1, "Cy");
		f.Fadd("BLOB", new byte[] {1, 0});
		assertArrayEquals(new Object[] {(short) 3, 8L, 'x', 1.5f, 4.5, "", "Cy"}, new Object[] {f.Ffind("QTY", 0),
			f.Fget("ID", 1), f.Ffind("CODE", 0), f.Ffind("RATE", 0), f.Ffind("AMOUNT", 0), f.Ffind("NAME", 0), f.Ffind("NAME", 1)});
		assertArrayEquals(new byte[] {1, 0}, (byte[]) f.Ffind("BLOB", 0));
		// One AMOUNT plus 99 more makes 100 occurrences, far past the 64 bytes asked for at
		// construction.
		for (int i = 0; i < 99; i++) f.Fadd("AMOUNT", (double) i);
		assertEquals(100, f.Foccur("AMOUNT"));
		// QTY has only occurrence 0, so occurrence 1 fails with errno 4; a String for the short
		// field fails with errno 6.
		try { f.Ffind("QTY", 1); fail(); } catch (FmlError e) { assertEquals(4, e.errno); }
		try { f.Fadd("QTY", (Object) "1"); fail(); } catch (FmlError e) { assertEquals(6, e.errno); }
	}

	@Test
	public void convertingAccess() throws Exception {
		Fml32 f = new Fml32();
		f.Fadd("NAME", "2.5");
		// The text 2.5 is read as a double, and the CF calls below store 12.75 into the string
		// field and 9 into the short field.
		assertEquals(2.5, f.CFfind("NAME", 0, TpType.FLD_DOUBLE));
		f.CFchg("NAME", 0, 12.75);
		f.CFadd("QTY", 9);
		assertEquals("12.75", f.Ffind("NAME", 0));
		assertEquals("9", f.CFget("QTY", 0, TpType.FLD_STRING));
		assertEquals(0, f.CFfind("QTY", "9", 0));
	}

	@Test
	public void deleteFields() throws Exception {
		Fml32 f = new Fml32();
		// This adds QTY "13", ID "12", NAME "14" and QTY "13", each converted to its field's type.
		for (String n : new String[] {"QTY", "ID", "NAME", "QTY"}) f.Fadd(n, "1" + n.length());
		// Removing occurrence 0 shifts the second QTY down to occurrence 0.
		f.Fdel("QTY", 0);
		assertEquals((short) 13, f.Ffind("QTY", 0));
		f.Fdelall("ID");
		f.Fdelete(new String[] {"QTY", "NAME"});
		assertFalse(f.Fpres("QTY", 0) || f.Fpres("ID", 0) || f.Fpres("NAME", 0));
	}

	@Test
	public void iterateAndWholeBuffers() throws Exception {
		Fml32 a = new Fml32(), b = new Fml32(16), c = new Fml32();
		a.Fadd("NAME", "x");
		a.Fadd("ID", 5L);
		a.Fadd("NAME", "y");
		String s = "";
		a.IterationInit();
		// Fnext(true) starts the walk and Fnext(false) continues it; fields come in field-id
		// order, so ID, added second, comes before both NAME occurrences.
		for (Object v = a.Fnext(true); !a.IsIterationDone(); v = a.Fnext(false))
			s += Fml32.Fname(a.CurrentFieldId()) + a.CurrentOccurrence() + v + " ";
		assertEquals("ID05 NAME0x NAME1y ", s);
		b.Fcpy(a);
		assertEquals(0, b.Fcmp(a));
		assertEquals(a.Fchksum(), b.Fchksum());
		c.Fadd("ID", 6L);
		// The ID values 5 and 6 decide the order, so a compares lower than c.
		assertEquals(-1, a.Fcmp(c));
		assertEquals(1, c.Fcmp(a));
		// c's ID is appended as occurrence 1 rather than replacing occurrence 0.
		b.Fconcat(c);
		assertEquals(6L, b.Ffind("ID", 1));
		a.Findex(2);
		assertEquals(2, a.Funindex());
		a.Ffprint();
	}
}
