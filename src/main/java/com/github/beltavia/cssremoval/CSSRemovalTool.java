package com.github.beltavia.cssremoval;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;

/* ======================================================================
 * CSSRemovalTool
 * -----------------------------------------------------------------------
 * Handles the auto-generation of the file structure and automatically 
 * feeds each set of unused CSS selectors and modified stylesheet to the 
 * CSSRemover class.
 * ====================================================================== */

public class CSSRemovalTool {
	
	/**
	 * Initialized before the constructor bodies run, so createOutputDirectories can call into it.
	 */
	private CSSParser parser = new CSSParser();
	private File parsedCSSDirectory = null;
	
	/** Constructs a CSSRemovalTool with the default output directory */
	
	public CSSRemovalTool() {
		
		// Set default output directory
	
		String pathStr = Paths.get("").toAbsolutePath().toString() + "/output";
		Path path = Paths.get(pathStr);
		createOutputDirectories(path);
		
	}
	
	/** Constructs a CSSRemovalTool with a custom output directory */
	
	public CSSRemovalTool(String filepath) {

		// "/output" is appended to the given path. Because mkdir makes one level only, the given
		// path itself must exist.
		String pathStr = Paths.get(filepath).toAbsolutePath().toString() + "/output";
		Path path = Paths.get(pathStr);
		createOutputDirectories(path);
		
	}	
	
	/** 
	 * Connects to the URL and saves source HTML file. Returns success or failure
	 * of the connection.
	 *
	 * @param url
	 * @return Boolean success
	 */
	
	public boolean connect(String url) {
		
		return parser.connect(url);
		
	}
	
	/**
	 * Sets the root file path
	 * 
	 * @param path
	 */
	
	public boolean setFilePath(String path) {
		
		return parser.setFilePath(path);
		
	}
	
	/**
	 * Sets the CSS selector delimiter.
	 * 
	 * @param delimiter
	 */
	
	public void setDelimiter(String delimiter) {
		parser.setDelimiter(delimiter);
	}
	
	/**
	 * 
	 * Parses the source directory and passes each file's unused selectors to
	 * a CSSRemover, which writes the file without them to the CSS output
	 * directory.
	 * 
	 * @return result
	 */
	
	public Map<File, HashSet<String>> parseDirectory() {
		
		// Needs setFilePath to have succeeded first. The entries are the css_input copies, each
		// with its unused selectors.
		Map<File, HashSet<String>> result = parser.parseDirectory();
		
		for (Map.Entry<File, HashSet<String>> entry : result.entrySet()) {
			// The stylesheet read is the copy in css_input. The result goes to css_output under
			// the same name, so input and output never coincide.
			CSSRemover remover = new CSSRemover(
					entry.getValue(), entry.getKey().getAbsolutePath(), 
					parsedCSSDirectory.getAbsolutePath() + "/" + entry.getKey().getName()
			);
			remover.removeCSS();
		}
		
		return result;
		
	}
	
	/**
	 * Parses the URL and passes each stylesheet's unused selectors to a
	 * CSSRemover, which writes the stylesheet without them to the CSS
	 * output directory.
	 * 
	 * @return result
	 */
	
	public Map<File, HashSet<String>> parseURL() {
		
		// Needs a successful connect first.
		Map<File, HashSet<String>> result = parser.parseURL();
		
		for (Map.Entry<File, HashSet<String>> entry : result.entrySet()) {
			CSSRemover remover = new CSSRemover(
					entry.getValue(), entry.getKey().getAbsolutePath(), 
					parsedCSSDirectory.getAbsolutePath() + "/" + entry.getKey().getName()
			);
			remover.removeCSS();
		}
		
		return result;
		
	}
	
	/**
	 * Creates the output directory structure given a parent path
	 * 
	 * @param path
	 */
	
	public void createOutputDirectories(Path path) {
		
		// Parser subdirectories come first, which also creates the parent that css_output is made
		// in.
		parser.createOutputDirectories(path);
		
		// Create default CSS output directory
		
		final String parent = path.toAbsolutePath().toString();
		final String parsed = parent + "/css_output";
		
		parsedCSSDirectory = new File(parsed);
		
		if (Files.notExists(Paths.get(parsed)) && !parsedCSSDirectory.mkdir()) {
			throw new IllegalArgumentException(
				"Could not create default output CSS file directory."
			);
		}
		
	}
	
}
