/*
 * Loads the workstation library variant and checks that an environment variable set through ATMI
 * reads back.
 */
package ralsazo.tuxedo;

import static org.junit.Assert.*;

import org.junit.Test;

/** In a JVM of its own (reuseForks false): only tti_tuxedo_wsc is loaded. */
public class WscLoadTest {
	@Test
	public void workstationLibraryLoads() throws TuxError {
		new TuxLoaderWsc();
		ATMI.tuxputenv("TT_W", "1");
		assertEquals("1", ATMI.tuxgetenv("TT_W"));
	}
}
