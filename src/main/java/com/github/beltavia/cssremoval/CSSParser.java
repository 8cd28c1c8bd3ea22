package com.github.beltavia.cssremoval;

import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;

/* ======================================================================
 * CSSParser
 * -----------------------------------------------------------------------
 * Parses CSS selectors and stylesheets and stores the selector names in a 
 * new file. Input is a source directory or URL. Saves copies of the
 * stylesheets and HTML sources and writes the unused selectors to files.
 * ====================================================================== */

public class CSSParser {
	
	private File root = null;           													// The root input directory
	private Document document = null;  													// Document instance
	private String url = "";														  	  	// Base URL			
	/**
	 * Matches, from the start, one or more comma-separated selector pieces and stops before '{'
	 * through the lookahead, so group(0) holds the selector text without the brace.
	 */
	private String selectorRegex = "^(\\s*\\.?[^\\.\\{]+\\s*,?)+\\s*(?=\\{)";				// Selector regex
	private Pattern selectorPattern = Pattern.compile(selectorRegex);                   // Selector pattern
	/**
	 * Greedy, so group(1) ends at the last ".css" and group(2) is the rest, e.g. "a.css?v=2" gives
	 * "a.css" and "?v=2".
	 */
	private String cssRegex = "^(.*\\.css)(.*)$";                                       // CSS regex matches link href
	private Pattern cssPattern = Pattern.compile(cssRegex);                             // Compiled CSS regex
	/**
	 * Group 1 is the text before the first ':' that is outside [...], e.g. a[href^="mailto:"]:hover
	 * gives a[href^="mailto:"].
	 */
	private String pseudoRegex = "^((?:\\[[^\\]]*\\]|[^:\\[])*):.*$";						// Pseudo part regex
	private Pattern pseudoPattern = Pattern.compile(pseudoRegex);							// Compiled pseudo part regex
	private String httpRegex = "^https?:"; 												// HTTP regex matches full paths
	private Pattern httpPattern = Pattern.compile(httpRegex); 							// Compiled HTTP regex
	private File outputDirectory = null;  												// Default output directory
	private File cssFileDirectory = null;                                               // CSS file directory
	private File cssSelectorsDirectory = null;										    // CSS selectors directory
	private File htmlDirectory = null;                                                  // HTML file directory
	private String delimiter = ",";                                                 	// Default CSS selector delimiter
	/**
	 * Filled by atImport during getSelectors and shared by all later parseURL work.
	 */
	private HashSet<String> imports = new HashSet<String>();							    // Set of CSS file imports
	
	// Constructors
	
	public CSSParser() {}
	
	/**
	 * Sets the output path programmatically
	 * 
	 * @param pathStr
	 */
	
	public void setOutputDirectory(String pathStr) {
		try {
			Path path = Paths.get(pathStr).toAbsolutePath();			
			createOutputDirectories(path);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;																// The caller must not go on without them
		}
	}
	
	/**
	 * Creates the output directory structure given a parent path
	 * 
	 * @param path
	 */
	
	public void createOutputDirectories(Path path) {
		
		// mkdir makes one level only, so the parent of path must already exist.
		final String parent = path.toAbsolutePath().toString();
		final String cssFiles = parent + "/css_input";
		final String selectors = parent + "/unused_selectors";
		final String html = parent + "/source_html";
		
		outputDirectory = new File(parent);
		
		// Create default output directory
		
		if (Files.notExists(path) && !outputDirectory.mkdir()) {
			throw new IllegalArgumentException(
				"Could not create default output parent directory."
			);
		}
		
		// Create default CSS file directory
		
		cssFileDirectory = new File(cssFiles);
		
		if (Files.notExists(Paths.get(cssFiles)) && !cssFileDirectory.mkdir()) {
			throw new IllegalArgumentException(
				"Could not create default output CSS file directory."
			);
		}
		
		// Create default CSS selectors directory
		
		cssSelectorsDirectory = new File(selectors);
		
		if (Files.notExists(Paths.get(selectors)) && !cssSelectorsDirectory.mkdir()) {
			throw new IllegalArgumentException(
				"Could not create default output selector directory."
			);
		}
		
		// Create default HTML file directory
		
		htmlDirectory = new File(html);
		
		if (Files.notExists(Paths.get(html)) && !htmlDirectory.mkdir()) {
			throw new IllegalArgumentException(
				"Could not create default output selector directory."
			);
		}
		
	}
	
	// ======================================================================
	// Methods to connect to file path or URL
	// ======================================================================
	
	/**
	 * Sets the root file path
	 * 
	 * @param path
	 * @return Boolean success
	 */
	
	public boolean setFilePath(String path) {
		
		try {
			
			// root is set before the checks, so a failed call still replaces it. A non-directory
			// throws IllegalArgumentException to the caller instead of returning false.
			root = new File(path);
			
			if (!root.exists()) {
				throw new FileNotFoundException(
					"The root directory does not exist."
				);
			}
			
			if (!root.isDirectory()) {
				throw new IllegalArgumentException(
					"Input file must be a directory."
				);
			}
			
			return true;
			
		} catch (IOException e) {			// Cannot read input file
			e.printStackTrace();
		}
		
		return false;						// Could not set file path
		
	}
	
	/**
	 * Connects to the URL and saves HTML source file.
	 *
	 * @param url
	 * @return Boolean success
	 */
	
	public boolean connect(String url) {
		
		try {
			
			this.url = url;                   							
			// document is kept for parseURL and toRemove. htmlDirectory must already be set by
			// createOutputDirectories.
			document = Jsoup.connect(url).get();
			
			// Save the URL source file
			
			Path path = Paths.get(url);
			
			File rootFile = new File(
					htmlDirectory.getAbsolutePath() + "/" + 		
					path.getName(path.getNameCount() - 1)
			);
			FileUtils.copyURLToFile(new URL(url), rootFile);
			return true;
						
         } catch (Exception e) {
               e.printStackTrace();
         }

		return false;
		
	}
	
	/**
	 * Sets the delimiter for the unused CSS selectors file
	 * 
	 * @param delim
	 */
	public void setDelimiter(String delim) {
		delimiter = delim;
	}
	
	// ======================================================================
	// Methods used to parse CSS selectors
	// ======================================================================
	
	/**
	 * Walks the root directory file tree, copying the .css and .html files
	 * and collecting the CSS selectors of each .css file and of the style
	 * blocks of each .html file. Every selector that matches an element in
	 * any HTML file of the tree is then removed, and the remaining unused
	 * selectors are written to files.
	 * 
	 * @return Map<File, HashSet<String>> result
	 */
	
	public Map<File, HashSet<String>> parseDirectory() {
		
		try {
			
			// Needs a successful setFilePath and createOutputDirectories first.
			final Path startingDir = Paths.get(root.toURI());
			
			// Retrieve and copy the CSS file content to the working directory
			
			CSSWalker cssWalker = new CSSWalker(cssFileDirectory.getAbsolutePath());
			// The CSS walk must come first, because HTMLWalker prunes the very sets CSSWalker
			// built. The keys are the copies under css_input, not the source files.
			Files.walkFileTree(startingDir, cssWalker);
			
			Map<File, HashSet<String>> results = cssWalker.allSelectors();
			
			// Retrieve and copy the HTML content to the working directory
			
			HTMLWalker htmlWalker = new HTMLWalker(results);
			Files.walkFileTree(startingDir, htmlWalker);
			
            Map<File, HashSet<String>> result = htmlWalker.getResult();
            printUnusedSelectors(result);
            return result;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return null;
		
	}
	
	/**
	 * Retrieves the stylesheets linked from the connected document and the
	 * stylesheets they import, and returns for each saved stylesheet the
	 * selectors that match no element in the document.
	 * 
	 * @return result
	 */
	
	public Map<File, HashSet<String>> parseURL() {
		
		try {
			
			// Map of file names to the set of corresponding CSS selectors
			
			 Map<File, HashSet<String>> unused = new HashMap<File, HashSet<String>>();
			
			// Loop through any link tags and grab the CSS source
			
			for (Element link : document.getAllElements()) {
				
				// Any element with an href is considered, not only link tags.
				if (!link.hasAttr("href")) continue;						// Ensure CSS file
		
				Matcher cssMatcher = cssPattern.matcher(link.attr("href"));
				
				if (!cssMatcher.lookingAt()) continue;						// Find CSS tags
				
				// Retrieve the CSS path
				
				String path = getCSSPath(link);
				
				// An unresolved path ends the scan of all remaining elements, not just this one.
				if (path.isEmpty()) break;						// CSS not found
				
				// Connect to CSS link and parse for CSS selectors
				
				Document cssDoc = Jsoup.connect(path).get();
				// toRemove must run before the imports loop below, because it parses the sheet
				// through getSelectors, which adds each @import URL to the shared imports set.
				HashSet<String> selectors = toRemove(cssDoc);
				
				File cssFile = getCSSFile(
						cssDoc.text(), Paths.get(path).getFileName().toString()
				);
				unused.put(cssFile, selectors);
				
				// Check if stylesheet imports any other external stylesheets. The loop runs over a
				// copy, because toRemove adds the imports of each imported sheet to the set.
				
				for (String url : new HashSet<String>(imports)) {
					Document importDoc = Jsoup.connect(url).get();
					HashSet<String> importSelectors = toRemove(importDoc);
					File importFile = getCSSFile(
							importDoc.text(), Paths.get(url).getFileName().toString()
					);
					unused.put(importFile, importSelectors);
				}
				
			}
			
			printUnusedSelectors(unused);
            return unused;
				
        } catch (Exception e) {
			
            e.printStackTrace();
            
        }
		
		return null;
		
	}
	
	/**
	 * Returns the fully-qualified CSS file path provided the current
	 * link tag element.
	 * 
	 * @param link
	 * @return path
	 */
	
	public String getCSSPath(Element link) throws MalformedURLException {
		
		// Match original CSS string to regex
		
		String href = link.attr("href");
		// Stays "" when the whole href does not match cssPattern.
		String path = "";
		
		Matcher matcher = cssPattern.matcher(href);
		
		if(matcher.matches()){
			
			// Check if any path configuration is required for end of URL
			
			href = matcher.group(1); 															
			Matcher urlMatcher = httpPattern.matcher(href);

			if (urlMatcher.lookingAt()) {										// Absolute URL
				path = href;
			} else path = new URL(new URL(url), href).toString();				// Relative to the page URL
		}
		
		return path;
		
	}
	
	/**
	 * Returns the HashSet of CSS selectors that have no corresponding match
	 * in the provide Document instance.
	 * 
	 * @param cssDoc
	 * @return HashSet<String>
	 */
	
	public HashSet<String> toRemove(Document cssDoc) {
		
		HashSet<String> selectors = getSelectors(cssDoc.text());
		HashSet<String> toRemove = new HashSet<String>();
		
		// Check that selectors are not used in current HTML file
		
		if (selectors.size() > 0) {
			
			for (String selector : selectors) {
				
				// Matches against the page loaded by connect(), not cssDoc, and the selector as
				// listed goes into toRemove.
				if (isUsed(document, selector)) toRemove.add(selector);						// Add retrieved collection
			}

		}
		
		selectors.removeAll(toRemove);														// Remove used selectors
		return selectors;
		
	}
	
	/**
	 * Returns whether the selector matches an element of the document. The
	 * pseudo part is cut before matching, e.g. "a:hover" is tested as "a"; a
	 * ':' inside [...] is not a pseudo part. A selector that is all pseudo
	 * part, such as ":root", or one that select() rejects, is not used.
	 * 
	 * @param doc
	 * @param selector
	 * @return Boolean
	 */
	
	private boolean isUsed(Document doc, String selector) {
		
		String baseSelector = selector;
		if (baseSelector.contains(":")) {													// Strip :
			baseSelector = pseudoPattern.matcher(baseSelector).replaceFirst("$1");
		}
		
		if (baseSelector.isEmpty()) return false;
		
		try {
			return doc.select(baseSelector).size() != 0;									// Use select() to find selector
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Prints out the files of unused selectors
	 * 
	 * @param result
	 */
	
	public void printUnusedSelectors(Map<File, HashSet<String>> result) {

		// Writes one file per entry in unused_selectors, named after the key's file name, so
		// entries with the same name overwrite each other.
		for (Map.Entry<File, HashSet<String>> entry : result.entrySet()) {
					
			PrintWriter writer = null;
			
			try {
				
				// Create unused selectors file
				
				String fileName = entry.getKey().getName();							// Grab the key set from the HashMap
				HashSet<String> unusedSelectors = entry.getValue();					// Grab the unused set of selectors
				File unusedFile = new File(cssSelectorsDirectory, fileName);
				
				writer = new PrintWriter(unusedFile);								// Print writer
				
				Iterator<String> iter = unusedSelectors.iterator();
								
				while (iter.hasNext()) {											// Iterate through key set and print
					String next = iter.next();
					if (next == null) break;
					// Every selector, the last included, is followed by the delimiter, e.g.
					// "a,.b,". HashSet order is unspecified.
					writer.print(next + delimiter);
				}
				
				writer.flush();
				writer.close();		
				
			} catch (Exception e) {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Retrieves the selectors from the provided CSS document.
	 * 
	 * @param documentText
	 * @return selectors
	 */
	
	public HashSet<String> getSelectors(String documentText) {
		
		try {
			
			HashSet<String> selectors = new HashSet<String>();				// Store selector text
			
			// Parse stylesheet and grab each rule
			
			StringReader reader = new StringReader(documentText);
			InputSource input = new InputSource(reader);
			CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
	
			CSSStyleSheet sheet = parser.parseStyleSheet(input, null, null);
			CSSRuleList rules = sheet.getCssRules();

			for (int i = 0; i < rules.getLength(); i++) {			
				
				String cssText = rules.item(i).getCssText();								
				Matcher matcher = selectorPattern.matcher(cssText);
				
				// Block @ statements; an '@' in a value, e.g. "url(a@2x.png)", does not block the rule
				
				if (cssText.startsWith("@")) {								
					if (cssText.contains("@import")) {
						// Save all stylesheets from the @import
						atImport(rules.item(i).getCssText());													
					}
					continue;								
				}
				
				// Handle selectors
				
				if (matcher.lookingAt()) {									
					
					String [] groupedSelectors = matcher.group(0).split(",");
					
					for (String str : groupedSelectors) {
						// Ids are stored as written, e.g. "#nav", so they match by id.
						str = str.trim();
						selectors.add(str);
					}	
					
				}
				
			}
			
			return selectors;
			
		} catch (Exception e) {						// Stylesheet could not be parsed
			e.printStackTrace();
		}
		
		// A parse failure yields an empty set, never null.
		return new HashSet<String>();
		
	}
	
	/**
	 * CSS from @import stored in the class variable imports set.
	 * 
	 * @param cssText
	 */
	
	private void atImport(String cssText) {
		
		// The greedy first group pushes group 2 to the last "http" that still reaches ".css". An
		// @import of an absolute http or https URL yields that URL up to its last ".css"; imports
		// without that prefix are ignored.
		String urlImportRegex = "(.*)(http.*\\.css)";
		
		Pattern pattern = Pattern.compile(urlImportRegex);
		Matcher importMatcher = pattern.matcher(cssText);
		
		if (importMatcher.lookingAt()) {
			imports.add(importMatcher.group(2));
		}
		
	}
	
	/**
	 * Copies the CSS source to a file and formats based on the 
	 * provided CSSFormatter class.
	 * 
	 * @param cssDoc
	 * @param fileName
	 * @return File
	 */
	
	private File getCSSFile(String cssDoc, String fileName) {
		
		try {
			
			// A missing css_input directory makes the constructor throw, and null is returned.
			CSSFormatter formatter = new CSSFormatter(cssDoc, fileName, cssFileDirectory.toPath());
	            return formatter.format();
            
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	// ======================================================================
	// FileVisitor to walk HTML file tree
	// ======================================================================
	
	private class HTMLWalker extends SimpleFileVisitor<Path> {
		
		private Map<File, HashSet<String>> selectors = new HashMap<File, HashSet<String>>();
			
		/**
		 * Constructs a HTMLWalker with the provided HashMap. The keys are
		 * the copied source files and the values contain each file's
		 * corresponding CSS selectors.
		 * 
		 * @param selectors
		 */
		
		public HTMLWalker(Map<File, HashSet<String>> selectors) {
			this.selectors = selectors;
		}
		
		/** 
		 * If the file is an HTML file it is copied to the HTML directory and
		 * every selector that matches an element in it is removed from each
		 * file's set of selectors.
		 * 
		 */
		
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
			try {

				// The check ignores case; ".htm" files are not matched.
				if (file.toString().toLowerCase().endsWith(".html")) { 	// Ensure .html
				
					// Copy the HTML file to the HTML directory and analyze
					
					Document doc = Jsoup.parse(file.toFile(), "UTF-8");
					
					// Flat copy, so same-named HTML files overwrite each other.
					FileUtils.copyFileToDirectory(file.toFile(), htmlDirectory);
					
					// Remove all matching selectors from HashSet

					for (HashSet<String> set : selectors.values()) {
						
						HashSet<String> toRemove = new HashSet<String>();
						
						for (String selector : set) {
							
							if (isUsed(doc, selector)) toRemove.add(selector);		// Add retrieved collection
						}
						
						set.removeAll(toRemove);
						
					}
					
				}
				
				return FileVisitResult.CONTINUE;

			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
				
			return FileVisitResult.SKIP_SUBTREE;
			
		}
		
		/**
		 * Returns the updated HashMap of selectors per file.
		 * 
		 * @return selectors
		 */
		
		public Map<File, HashSet<String>> getResult() {
			return selectors;
		}
		
	}
	
	// ======================================================================
	// FileVisitor to walk CSS file tree
	// ======================================================================
	
	private class CSSWalker extends SimpleFileVisitor<Path> {
		
		private Map<File, HashSet<String>> selectors = new HashMap<File, HashSet<String>>();
		private String path = ".";
			
		/**
		 * Constructs a CSSWalker with the designated save path. 
		 * 
		 * @param path
		 */
		
		public CSSWalker(String path) {
			this.path = path;
		}	
		
		/**
		 * Verifies the CSS file type and retrieves the CSS selectors from
		 * the document using the getSelectors method. If the file is an 
		 * html file the CSS selectors from each block are retrieved and 
		 * added to the selector set. The HashMap of selectors will be ready
		 * for analysis.
		 * 
		 */
		
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
			try {
				
				if (file.toString().toLowerCase().endsWith(".css")) {
					
					File source = file.toFile();
					// Copies are flat, so same-named files from different folders overwrite one
					// another and share one map key.
					File destination = new File(path, source.getName());
					FileUtils.copyFile(source, destination);
					
					selectors.put(destination, getSelectors(
							Jsoup.parse(file.toFile(), "UTF-8").text()
					));

				}
				
				// Parse the style tags of the HTML document
				
				if (file.toString().toLowerCase().endsWith(".html")) {
					
					// Copy to destination file
					
					File source = file.toFile();
					// HTML files are also copied into css_input and keyed there with the selectors
					// of their style blocks, so they go through the same pruning and removal as
					// stylesheets.
					File destination = new File(path, source.getName());
					FileUtils.copyFile(source, destination);
					
					// Get the style tags from HTML file
					
					Document htmlDocument = Jsoup.parse(file.toFile(), "UTF-8");
					Elements styleBlocks = htmlDocument.getElementsByTag("style");
					HashSet<String> toAdd = new HashSet<String>();
					
					for (Element element : styleBlocks) {
						// html() of a style element yields its raw CSS text.
						toAdd.addAll(getSelectors(element.html()));
					}
					
					 selectors.put(destination, toAdd);
	
				}
				
				return FileVisitResult.CONTINUE;

			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
			return FileVisitResult.SKIP_SUBTREE;
			
		}
		 
		/* Returns the list of all CSS selectors for all files in tree */
		
		public Map<File, HashSet<String>> allSelectors() {
			return selectors;
		}
		
	}
	
}
