/*
 * Checks that CSSFormatter turns a one-line stylesheet into a file, named by its second argument,
 * inside the given folder. The file has one declaration per line, indented by the set length, and
 * a blank line after each closing brace.
 */
package com.github.beltavia.cssremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* ======================================================================
 * CSSFormatterTest
 * -----------------------------------------------------------------------
 * Formats single-line CSS into an indented file.
 * ====================================================================== */

public class CSSFormatterTest {
	
	@TempDir
	Path dir;
	
	@Test
	public void writesIndentedFile() throws IOException {
		
		CSSFormatter formatter = new CSSFormatter(".a { color: red; margin: 0; } .b { x: y; }", "a.css", dir);
		// With an indent length of 2, each declaration line starts with two spaces, as the
		// expected text below shows.
		formatter.setIndentLength(2);
		File output = formatter.format();
		
		// format returns the file it wrote, which is expected to be the folder resolved with the
		// given name.
		assertEquals(dir.resolve("a.css").toFile(), output);
		assertEquals(".a {\n  color: red;\n  margin: 0;\n}\n\n.b {\n  x: y;\n}\n\n", Files.readString(output.toPath()));
		
	}
	
}
