/*
 * Writes three lines to a temporary file whose parent directories don't exist yet, reads them back
 * joined by "#", then repeats through a path string, a missing file that reads as null, and a
 * relative file.
 */
package co.dalrizo.util.c;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class aTest {

	@Test
	public void writtenLinesAreReadBackJoinedWithHash() throws Exception {
		File dir = Files.createTempDirectory("util").toFile();
		File file = new File(dir, "made/on/demand/save.txt");
		assertTrue(a.a(file, "first\nsecond\nthird"));
		assertEquals("first#second#third", a.a(file));
		assertTrue(a.a(file.getPath(), "only"));
		assertEquals("only", a.a(file.getPath()));
		assertNull(a.a(new File(dir, "missing.txt")));
		File relative = new File("util-relative.txt");
		try {
			assertTrue(a.a(relative, "here"));
			assertEquals("here", a.a(relative));
		} finally {
			// The relative file lands in the working directory, so it is removed even when an
			// assertion fails.
			relative.delete();
		}
	}
}
