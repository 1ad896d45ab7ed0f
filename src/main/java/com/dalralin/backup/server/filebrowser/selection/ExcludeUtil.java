/*
 * Turns each selected path into a recursive exclusion, in input order. The exclusions ignore case
 * when the windows flag is set.
 */
package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.backup.server.facade.FileExclusion;

import java.util.ArrayList;
import java.util.List;

public class ExcludeUtil {
	public static List<FileExclusion> compileSelectedExclusions(List<String> selectedPaths, boolean windows) {
		List<FileExclusion> exclusions = new ArrayList<FileExclusion>();
		for (String path : selectedPaths) {
			exclusions.add(new FileExclusion(path, true, windows));
		}
		return exclusions;
	}
}
