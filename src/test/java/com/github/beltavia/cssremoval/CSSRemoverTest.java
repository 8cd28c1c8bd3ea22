/*
 * Runs CSSRemover on its own: it reads a stylesheet, drops the rules whose selectors come from a
 * delimiter-separated file or a list, and writes the remaining text to an output path.
 */
package com.github.beltavia.cssremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* ======================================================================
 * CSSRemoverTest
 * -----------------------------------------------------------------------
 * Runs CSSRemover on its own, with a selectors file or a collection.
 * ====================================================================== */

public class CSSRemoverTest {
	
	@TempDir
	Path dir;
	
	@Test
	public void removesTheRulesOfListedSelectors() throws IOException {
		
		// The selectors file ends with a comma and a newline, and the .b rule holds a non-ASCII
		// character, to check that the text survives the rewrite.
		Path selectors = Files.writeString(dir.resolve("unused.txt"), ".a,.c,\n");
		Path style = Files.writeString(dir.resolve("style.css"), ".a { color: red; }\n.b { content: \"é\"; }\n.c { x: y; }\n");
		Path output = dir.resolve("out.css");
		
		CSSRemover remover = new CSSRemover(selectors.toString(), style.toString(), output.toString());
		remover.removeCSS();
		assertEquals("\n.b { content: \"é\"; }\n", Files.readString(output));
		
		// Given a selector, removeCSS is expected to rewrite the output from the original
		// stylesheet, removing just .b rather than building on the previous result.
		remover.removeCSS(".b");
		assertEquals(".a { color: red; }\n.c { x: y; }\n", Files.readString(output));
		
	}
	
	@Test
	public void matchesRulesWithNoSpaceBeforeTheBrace() throws IOException {
		
		// Minified rules put the brace right after the selector, including a descendant selector
		// that contains a space.
		Path style = Files.writeString(dir.resolve("min.css"), ".a{color:red}\nul li{x:y}\n.b{c:d}\n");
		Path output = dir.resolve("out.css");
		
		new CSSRemover(List.of(".a", "ul li"), style.toString(), output.toString()).removeCSS();
		
		assertEquals("\n.b{c:d}\n", Files.readString(output));
		
	}
	
	@Test
	public void splitsOnTheDelimiterAsPlainText() throws IOException {
		
		// A | would mean alternation in a regular expression, so this checks that the delimiter is
		// split as literal text.
		Path selectors = Files.writeString(dir.resolve("unused.txt"), ".a|.b|");
		Path style = Files.writeString(dir.resolve("style.css"), ".a { x: y; }\n.b { x: y; }\n.c { x: y; }\n");
		Path output = dir.resolve("out.css");
		
		CSSRemover remover = new CSSRemover(new ArrayList<String>(), style.toString(), output.toString());
		remover.setDelimiter("|");
		// setSelectorsPath returns true for an existing file; the selectors then come from that
		// file, since the constructor was given an empty list.
		assertTrue(remover.setSelectorsPath(selectors.toString()));
		remover.removeCSS();
		
		assertEquals("\n.c { x: y; }\n", Files.readString(output));
		
	}
	
}
