/*
 * Drives CSSRemovalTool end to end. Each test writes a site of one stylesheet and one page under
 * the JUnit temporary folder, or serves pages from a loopback HttpServer. It then runs the
 * directory or URL job and reads the files the job leaves under output: unused_selectors,
 * css_input, css_output and source_html. The helpers build the site, start the server with
 * handlers that replace {base} by the server's URL at request time, and parse a comma-separated
 * selectors file into a set.
 */
package com.github.beltavia.cssremoval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/* ======================================================================
 * CSSRemovalToolTest
 * -----------------------------------------------------------------------
 * Runs the directory and URL jobs as a caller does, on small sites
 * written to a temporary folder or served from a loopback HTTP server.
 * ====================================================================== */

public class CSSRemovalToolTest {
	
	/**
	 * JUnit gives each test a fresh folder, so runDirectory can create "site" without clashing
	 * with an earlier test.
	 */
	@TempDir
	Path dir;
	
	/**
	 * The page carries its own style block: the div's class uses .inline and nothing uses .gone,
	 * so HTML files are checked for unused selectors as well as .css files.
	 */
	private static final String PAGE = "<html><head><style>\n.inline { color: red; }\n.gone { color: blue; }\n"
			+ "</style></head><body><div id=\"main\" class=\"used inline\"></div></body></html>";
	
	@Test
	public void directoryJob() throws IOException {
		
		// The sheet mixes a used class, an unused class, a p element absent from the page and an
		// id the div carries; only .unused and p are expected unused.
		Path output = runDirectory(".used { color: red; }\n.unused { color: blue; }\np { margin: 0; }\n#main { x: y; }\n", PAGE);
		
		assertEquals(Set.of(".unused", "p"), unused(output, "style.css"));
		assertEquals(Set.of(".gone"), unused(output, "index.html"));
		// Surviving rules keep their original text in css_output; the input sheet and page are
		// also expected to be copied under css_input and source_html.
		assertEquals(".used { color: red; }\n#main { x: y; }\n", Files.readString(output.resolve("css_output/style.css")));
		assertTrue(Files.exists(output.resolve("css_input/style.css")));
		assertTrue(Files.exists(output.resolve("source_html/index.html")));
		
	}
	
	@Test
	public void directoryJobKeepsTheHtmlAfterTheLastRule() throws IOException {
		
		// The only sheet rule is used, so the page's style block still loses only the .gone line,
		// and the markup after it is expected unchanged.
		Path output = runDirectory(".used { color: red; }\n", PAGE);
		
		assertEquals(PAGE.replace(".gone { color: blue; }\n", ""), Files.readString(output.resolve("css_output/index.html")));
		
	}
	
	@Test
	public void directoryJobGoesOnPastSelectorsItCannotMatch() throws IOException {
		
		// Neither :root nor the escaped class is on the page, and both are expected in the unused
		// set (the escaped one without its backslash); the job must still go on to judge .used,
		// .inline and .unused.
		Path output = runDirectory(
				":root { --x: 1; }\n.w-1\\/2 { x: y; }\n.used { color: red; }\n.inline { color: red; }\n.unused { color: blue; }\n", PAGE
		);
		
		assertEquals(Set.of(":root", ".w-1/2", ".unused"), unused(output, "style.css"));
		// Removing the first rule leaves a leading newline in the expected output.
		assertEquals("\n.w-1\\/2 { x: y; }\n.used { color: red; }\n.inline { color: red; }\n",
				Files.readString(output.resolve("css_output/style.css")));
		
	}
	
	@Test
	public void selectorsWithAColonOfAUsedElementAreKept() throws IOException {
		
		// Colons inside a pseudo-class or an attribute value must not make a rule look unused when
		// its element a is on the page.
		String css = "a:hover { color: red; }\na[href^=\"mailto:\"] { x: y; }\n.unused { color: blue; }\n";
		String html = "<html><body><a href=\"mailto:y\">y</a></body></html>";
		
		Path output = runDirectory(css, html);
		assertEquals(Set.of(".unused"), unused(output, "style.css"));
		assertEquals("a:hover { color: red; }\na[href^=\"mailto:\"] { x: y; }\n", Files.readString(output.resolve("css_output/style.css")));
		
		// The same sheet is then served and linked from the page, so the URL job is expected to
		// reach the same unused set as the directory job.
		HttpServer server = serve(html.replace("<body>", "<head><link rel=\"stylesheet\" href=\"style.css\"></head><body>"),
				css, "");
		try {
			// A separate url folder keeps this job's output apart from the directory job's output
			// already under dir.
			CSSRemovalTool tool = new CSSRemovalTool(Files.createDirectory(dir.resolve("url")).toString());
			assertTrue(tool.connect(base(server)));
			tool.parseURL();
			// The tool writes to an output folder under the parent path it was built with.
			output = dir.resolve("url/output");
			assertEquals(Set.of(".unused"), unused(output, "style.css"));
			assertTrue(Files.readString(output.resolve("css_output/style.css")).startsWith("a:hover {"));
		} finally {
			server.stop(0);
		}
		
	}
	
	@Test
	public void urlJob() throws IOException {
		
		// serve makes style.css @import extra.css, and style.css also imports a.css and b.css,
		// each of which imports style.css back, forming a cycle.
		HttpServer server = serve(
				"<html><head><link rel=\"stylesheet\" href=\"style.css\"></head><body><div class=\"used\"></div></body></html>",
				"@import url({base}/a.css);\n@import url({base}/b.css);\n.used { color: red; }\n.unused { color: blue; }\n",
				"div { margin: 0; }\n.gone { padding: 0; }\n"
		);
		
		try {
			
			// Both import a sheet that is not yet in the set of imports.
			respond(server, "/a.css", "text/css", "@import url({base}/style.css);\n.a { x: y; }\n");
			// Contexts added after the server has started still take effect for later requests.
			respond(server, "/b.css", "text/css", "@import url({base}/style.css);\n.b { x: y; }\n");
			
			CSSRemovalTool tool = new CSSRemovalTool(dir.toString());
			// The page URL is /index.html, which the "/" context also serves because HttpServer
			// matches contexts by path prefix.
			assertTrue(tool.connect(base(server) + "/index.html"));
			tool.parseURL();
			
			Path output = dir.resolve("output");
			assertEquals(Set.of(".unused"), unused(output, "style.css"));
			assertEquals(Set.of(".gone"), unused(output, "extra.css"));
			assertEquals(Set.of(".b"), unused(output, "b.css"));
			// Fetched sheets are stored in css_input reformatted, with a three-space indent and a
			// blank line after each rule.
			assertTrue(Files.readString(output.resolve("css_input/style.css")).contains(".used {\n   color: red;\n}\n"));
			assertEquals("div {\n   margin: 0;\n}\n\n.gone {\n   padding: 0;\n}\n\n", Files.readString(output.resolve("css_input/extra.css")));
			
			String style = Files.readString(output.resolve("css_output/style.css"));
			assertTrue(style.contains(".used {") && !style.contains(".unused"));
			// The output keeps only the used div rule from extra.css, in the same formatted
			// layout.
			assertEquals("div {\n   margin: 0;\n}\n\n", Files.readString(output.resolve("css_output/extra.css")));
			
		} finally {
			server.stop(0);
		}
		
	}
	
	@Test
	public void delimiterSeparatesTheUnusedSelectors() throws IOException {
		
		Files.createDirectory(dir.resolve("site"));
		Files.writeString(dir.resolve("site/style.css"), ".unused { color: blue; }\n");
		
		CSSRemovalTool tool = new CSSRemovalTool(dir.toString());
		// The delimiter follows each unused selector in the written file, so a single selector
		// ends with the delimiter itself.
		tool.setDelimiter(" | ");
		assertTrue(tool.setFilePath(dir.resolve("site").toString()));
		tool.parseDirectory();
		
		assertEquals(".unused | ", Files.readString(dir.resolve("output/unused_selectors/style.css")));
		
	}
	
	@Test
	public void errorPaths() throws IOException {
		
		CSSRemovalTool tool = new CSSRemovalTool(dir.toString());
		
		// A folder that does not exist is reported by returning false, while a path to a file
		// throws IllegalArgumentException.
		assertFalse(tool.setFilePath(dir.resolve("missing").toString()));
		Files.writeString(dir.resolve("file.css"), "");
		assertThrows(IllegalArgumentException.class, () -> tool.setFilePath(dir.resolve("file.css").toString()));
		
		int port;
		// Binding port 0 and then closing the socket leaves a loopback port with nothing
		// listening, so connect is expected to return false rather than throw.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertFalse(tool.connect("http://127.0.0.1:" + port));
		
		// The formatter's constructor throws IOException when its target folder does not exist.
		assertThrows(IOException.class, () -> new CSSFormatter(".a { }", "a.css", dir.resolve("missing")));
		
	}
	
	// ======================================================================
	// Helpers
	// ======================================================================
	
	/**
	 * Writes a site of one stylesheet and one HTML page, runs the directory
	 * job on it and returns the output folder.
	 */
	
	private Path runDirectory(String css, String html) throws IOException {
		
		// Files.createDirectory fails if "site" already exists, so a test can call this helper
		// only once.
		Path site = Files.createDirectory(dir.resolve("site"));
		Files.writeString(site.resolve("style.css"), css);
		Files.writeString(site.resolve("index.html"), html);
		
		CSSRemovalTool tool = new CSSRemovalTool(dir.toString());
		assertTrue(tool.setFilePath(site.toString()));
		tool.parseDirectory();
		
		return dir.resolve("output");
		
	}
	
	/**
	 * Serves the page at /, the stylesheet at /style.css and, when it is not
	 * empty, a second stylesheet at /extra.css that the first @imports by
	 * its absolute URL. Each "{base}" in a body is the server's base URL.
	 */
	
	private static HttpServer serve(String page, String style, String extra) throws IOException {
		
		// Port 0 lets the system choose a free port; base reads it back from the bound address
		// even before start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// When extra is empty, style.css gets no import line, although /extra.css is still served
		// as an empty body.
		String imported = extra.isEmpty() ? "" : "@import url(" + base(server) + "/extra.css);\n";
		
		respond(server, "/", "text/html", page);
		respond(server, "/style.css", "text/css", imported + style);
		respond(server, "/extra.css", "text/css", extra);
		server.start();
		
		return server;
		
	}
	
	private static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	private static void respond(HttpServer server, String path, String type, String body) {
		server.createContext(path, exchange -> {
			// {base} is substituted when each request arrives, using the port the server is bound
			// to.
			byte[] bytes = body.replace("{base}", base(server)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length passed is the byte count of the UTF-8 body, not its character count, so
			// non-ASCII text is sent whole.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
	
	/** Reads a file of unused selectors as a set. */
	
	private static Set<String> unused(Path output, String name) throws IOException {
		// Written files end with the delimiter, and String.split drops trailing empty strings, so
		// ".unused," yields just {".unused"}; Set.of throws if a selector appears twice.
		return Set.of(Files.readString(output.resolve("unused_selectors/" + name)).split(","));
	}
	
}
