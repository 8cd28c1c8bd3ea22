package com.github.beltavia.cssremoval;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/* ======================================================================
 * CSSFormatter
 * -----------------------------------------------------------------------
 * CSS formatter. The formatter will take in the single-line CSS content
 * and write a properly whitespaced file to the specified location. The
 * file will be named based on the input file name.
 * ====================================================================== */

public class CSSFormatter {
	
	String input = null;
    Path savePath = null;
    String fileName = "";
	/**
	 * Default indent of 3 spaces per nesting level, changed through setIndentLength.
	 */
	int numSpaces = 3;
	
    // Constructs formatter that saves to the working directory
	
	public CSSFormatter(String input, String fileName) {
		String workingDir = System.getProperty("user.dir");
		savePath = Paths.get(workingDir);
		this.input = input;
        this.fileName = fileName;
	}
	
    // Constructs formatter with specified input, file name, and save path
	
	public CSSFormatter(String input, String fileName, Path filePath) throws IOException {
		// Only existence is checked; a regular file at this path fails later, in format().
		if (!Files.exists(filePath)) {
			throw new IOException("The save directory does not exist.");
		}
		
		this.input = input;
		this.savePath = filePath;
        this.fileName = fileName;
	}
	
    // Sets the indent length for the inner styling properties
	
	public void setIndentLength(int numSpaces) {
		this.numSpaces = numSpaces;
	}
	
    // Formats the CSS contents and writes to specified file
	
	@SuppressWarnings("resource")
	public File format() {
        
		Reader reader = null;
		InputStream stream = null;
        File output;
        PrintWriter writer = null;
        
        try {
            
            // PrintWriter truncates an existing file of this name, so each run overwrites the
            // previous output.
            output = new File(savePath + "/" + fileName);
        		
    		if (!output.exists()) output.createNewFile();
    		
    		writer = new PrintWriter(output, "UTF-8");
    		stream = IOUtils.toInputStream(this.input, "UTF-8");
    		
    		reader = new InputStreamReader(stream, "UTF-8");
    		
    		int indentIndex = 0;
    		boolean closingBrace = false;
    		boolean forwardSlash = false;
    		
    		for (int next; (next = reader.read()) != -1;) {
    			
    			switch (next) {
    			
    			// Write the character, handle comment
    			
    			case '*':
    				writer.print("*");
    				if (forwardSlash) {
    					boolean star = false;
    					while ((next = reader.read()) != -1) {
    						writer.print((char) next);
    						if (next == '*') {
    							star = true;
    							continue;
    						}
    						if (next == '/' && star) {
								writer.println();
    							writer.println();
    							reader.read();
    							break;
    						}
							star = false;
    					}
    				}
    				forwardSlash = false;
    				break;
    			
    			// Handle forward slash characters
    			
    			case '/':
    				if (closingBrace) {
    					writer.println();
    					writer.print(indent(indentIndex));
    				}
    				writer.print("/");
    				forwardSlash = true;
    				break;
    			
    			// Handle semicolon
    				
				case ';':
					writer.println(';');
					// Drops the character after ';' without checking it; single-line input is
					// expected to have one space there.
					reader.read();
					closingBrace = true;
					forwardSlash = false;
					break;
    				
				// Handle opening curly brace
					
    			case '{':
					writer.println("{");
					indentIndex++;
					writer.print(indent(indentIndex));
					reader.read();
					forwardSlash = false;
					break;
				
				// Handle closing curly brace
					
				case '}':
					// Depth drops before the brace prints, so the brace lines up with its
					// selector. An unmatched '}' takes depth below zero, where indent() returns no
					// spaces.
					indentIndex--;
					writer.print(indent(indentIndex));
					writer.println("}");
					if (indentIndex == 0) writer.println();
					reader.read();
					forwardSlash = false;
					break;
					
				// Default case, print character
					
				default:
					
					if (closingBrace) {
						writer.print(indent(indentIndex));
						closingBrace = false;
					}
					forwardSlash = false;
					writer.print((char) next);
					
    			}
    			
    		}
    		
    		reader.close();
    		stream.close();
    		writer.flush();
    		writer.close();
    		
    		return output;
    		
        } catch (Exception e) {
        	
            e.printStackTrace();
            
        }
        
        // Any failure, including a missing save directory or a bad encoding, yields null.
        return null;
        
    }
	
	/**
	 * Indents string by user specified indent length
	 * 
	 * @param indentIndex
	 * @return result
	 */
	
	private String indent(final int indentIndex) {
		
		String indent = "";
		
		if (indentIndex == 0) return indent;
		
		// Width is numSpaces times depth, e.g. 3 spaces at depth 2 gives 6.
		for (int i = 0; i < numSpaces * indentIndex; i++) {
			indent += " ";
		}
		
		return indent;
		
	}

}
