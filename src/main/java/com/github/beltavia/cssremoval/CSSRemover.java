package com.github.beltavia.cssremoval;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Pattern;

/* ======================================================================
 * CSSRemover
 * -----------------------------------------------------------------------
 * CSS removal recipe given a list of CSS selectors. The recipe will take
 * in the list of CSS selectors and remove all occurrences of the matching
 * selectors from the CSS stylesheet.
 * ====================================================================== */

public class CSSRemover {
	
	private File selectors = null;                                        			// CSS selectors file
	private File stylesheet = null;                                       			// CSS stylesheet file
	private File output = null;                                         			// Output file
	/**
	 * The file-based constructor reads its file before setDelimiter can run, so that read always
	 * splits on ",".
	 */
	private String delimiter = ",";                                                 // Default delimiter
	private Collection<String> selectorsList = new ArrayList<String>();            	// List of CSS selectors
		
	/**
	 * Constructs a CSSRemover with the designated paths for the CSS selectors
	 * file, CSS stylesheet file and output CSS file.
	 * 
	 * @param selectors
	 * @param stylesheet
	 * @param output
	 */
	
	public CSSRemover(String selectors, String stylesheet, String output) {
		this.selectors = new File(selectors);
		this.stylesheet = new File(stylesheet);
		this.output = new File(output);
		getSelectors();
	}
	
	/**
	 * Constructs a CSSRemover with the given collection of CSS selectors
	 * and the designated paths for the CSS stylesheet file and output CSS file.
	 * 
	 * @param selectors
	 * @param stylesheet
	 * @param output
	 */
	
	public CSSRemover(Collection<String> selectors, String stylesheet, String output) {
		// The caller's collection is kept as is, not copied.
		selectorsList = selectors;
		this.stylesheet = new File(stylesheet);
		this.output = new File(output);
	}
	
	/**
	 * Retrieves array of CSS selectors from the CSS selectors file.
	 * 
	 */
	
	public void getSelectors() {
		
		try {
			
			Scanner scanner = new Scanner(selectors);

			// Read each line and split it on the delimiter

			while (scanner.hasNextLine()) {
				
				String next = scanner.nextLine();
				
				if (next.isEmpty()) continue;
				
				// The delimiter is plain text, quoted for split. Trailing empty pieces are dropped,
				// e.g. "a,.b," gives two selectors.
				String[] split = next.split(Pattern.quote(delimiter));

				for (String str : split) {
					selectorsList.add(str.trim());
				}
				
			}

			scanner.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	
	/** Removes CSS from file */
	
	public void removeCSS() {
		removeCSS(selectorsList);
	}
	
	/** Removes single CSS selector from file */
	
	public void removeCSS(String selector) {
		
		Collection<String> list = new ArrayList<String>();
		list.add(selector);
		removeCSS(list);
		
	}
	
	/** 
	 * Remove CSS selectors from the provided stylesheet based on the collection
	 * of CSS selectors.
	 * 
	 * @param selectorsList
	 */
	
	public void removeCSS(Collection<String> selectorsList) {
		
		// Truncates output. Rules are copied through unchanged, in UTF-8, and only whole matching
		// rules are left out. Both files are closed on any error too.
		try (
			Reader stream = new InputStreamReader(new FileInputStream(stylesheet), "UTF-8");	// Holds input
			PrintWriter writer = new PrintWriter(output, "UTF-8");							// Writes output file
		) {
			
			// Retrieve each CSS rule and check if it matches a removal selector
			
			String cssRule = nextCSSRule(stream);
			
			while (cssRule != null) {
				// Only rules whose full selector text equals a listed selector are dropped.
				if (!selectorMatch(cssRule, selectorsList)) writer.print(cssRule);	// Write if doesn't match selector
				cssRule = nextCSSRule(stream);								// Get next CSS rule
			}	
			
			stream.close();
			writer.flush();
			writer.close();
			
		} catch (Exception e) {						// Stylesheet could not be parsed
			e.printStackTrace();
		}
		
	}
	
	/** 
	 * Returns the next CSS rule in the stylesheet, including the line breaks
	 * that precede it, or the text left when the stream ends before a rule
	 * is complete, or null when nothing remains.
	 * 
	 * @param stream
	 * @return String
	 *  
	 */
	
	private String nextCSSRule(Reader stream) {
	
        // Of the whitespace before a rule, only line breaks are kept, so blank lines survive but
        // leading spaces and tabs do not.
        String nextRule = "";
        
        try {
        	
        		int nextChar = stream.read();
        		
        		// Null comes back only when nothing is left; text after the last closing brace is
        		// returned as it is.
        		if (nextChar == -1) return null;
        	
        		do {
        			
        			if (Character.isWhitespace(nextChar)) {
        				if (nextChar == '\n' || nextChar == '\r') nextRule += (char) nextChar;
        				nextChar = stream.read();
                    if (nextChar == -1) return nextRule;
        			}
        				
        				else {
        					do {
            				if (nextChar == '{') {
            					
            					// Counting nested braces keeps a block such as "@media x { a { }
            					// }" as one rule, so it is kept or dropped whole.
            					int brackets = 1;
            					nextRule += (char) nextChar;
            					
            					nextChar = stream.read();
            					if (nextChar == -1) return null;
            					
            					do {
            						
	            					if (nextChar == '{') brackets++;
	            					if (nextChar == '}') {
	            						if (--brackets == 0) {
	            							nextRule += (char) nextChar;
	            							return nextRule;
	            						}
	            					}
	            						
	            					nextRule += (char) nextChar;
	            					
	            					nextChar = stream.read();
	            					if (nextChar == -1) return nextRule;		// Verify loop condition
	            						
            					} while (true);
            					
            				} else {
            					
            					// Any text before '{' that is not leading whitespace becomes part
            					// of the rule's selector.
            					nextRule += (char) nextChar;
            					
            					nextChar = stream.read();
            					if (nextChar == -1) return nextRule;			// Verify loop condition
            					
            				} 
            				
        				} while (true);
        				
        			}
                
            } while (true);
            
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        return null;
            
	}
	
	/** 
	 * Determines if the selector of the given CSS rule matches one
	 * of the CSS selectors in the given list (the list of rules to
	 * remove).
	 * 
	 * @param cssRule
	 * @param selectorsList
	 * @return Boolean
	 * 
	 */
	
	private boolean selectorMatch(String cssRule, Collection<String> selectorsList) {
		
		// Text without a '{', such as what follows the last rule, matches no selector.
		if (!cssRule.contains("{")) return false;
		
		for (String selector : selectorsList) {
			// The selector is the text before the first '{', trimmed, e.g. "\n.nav {" gives
			// ".nav". Grouped selectors like "a, b" are compared as one string.
			String parsedSelector = cssRule.substring(0, cssRule.indexOf("{")).trim();
			if (parsedSelector.equals(selector.trim())) return true;
		}
		
		return false;
		
	}
	
	/**
	 * Sets the CSS selectors file
	 * 
	 * @param path
	 * @return Boolean success
	 * 
	 */

	public boolean setSelectorsPath(String path) {
		
		try {
			selectors = new File(path);
			// Selectors are appended to the current list. A missing file returns false.
			getSelectors();
			return selectors.isFile();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sets the CSS stylesheet
	 * 
	 * @param path
	 * @return Boolean success
	 */
	
	public boolean setStyleSheetPath(String path) {
		try {
			stylesheet = new File(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
		
	/**
	 * Sets the output file
	 * 
	 * @param path
	 * @return Boolean success
	 */
	
	public boolean setOutputPath(String path) {
		try {
			output = new File(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sets the delimiter for the selector file
	 * 
	 * @param delimiter
	 */
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
		
	/**
	 * Returns the CSS selectors file path
	 * 
	 * @return filepath
	 */
	
	public String getSelectorsPath(String path) {
		return selectors.getAbsolutePath();
	}
	
	/**
	 * Returns the CSS stylesheet file path
	 * 
	 * @return filepath
	 */
	
	public String getStyleSheetPath(String path) {
		return stylesheet.getAbsolutePath();
	}
		
	/**
	 * Returns the output file path
	 * 
	 * @return filepath
	 */
	public String getOutputPath(String path) {
		return output.getAbsolutePath();
	}
	
	/**
	 * Returns the delimiter for the selector file
	 * 
	 * @return String delimiter
	 */
	
	public String getDelimiter(String delimiter) {
		return this.delimiter;
	}
	

}
