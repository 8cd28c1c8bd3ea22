import java.io.File;
import java.util.HashSet;
import java.util.Map;

import com.github.beltavia.cssremoval.CSSRemovalTool;

/* ======================================================================
 * RemoveUnusedCSS
 * -----------------------------------------------------------------------
 * Example: removes the unused CSS of a site folder or of a page served at
 * an http(s) page URL, and prints each file with its unused selectors.
 *
 * java -cp <classes and dependencies> examples/RemoveUnusedCSS.java <output parent> <site folder or page URL>
 * ====================================================================== */

public class RemoveUnusedCSS {
	
	public static void main(String[] args) {
		
		CSSRemovalTool tool = new CSSRemovalTool(args[0]);				// Writes to <output parent>/output
		Map<File, HashSet<String>> result;
		
		if (args[1].matches("^https?:.*")) {
			if (!tool.connect(args[1])) System.exit(1);
			result = tool.parseURL();
		} else {
			if (!tool.setFilePath(args[1])) System.exit(1);
			result = tool.parseDirectory();
		}
		
		for (Map.Entry<File, HashSet<String>> entry : result.entrySet()) {
			System.out.println(entry.getKey().getName() + ": " + entry.getValue());
		}
		
	}
	
}
