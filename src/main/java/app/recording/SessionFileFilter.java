/*
 * Accepts file names ending in ".session", matching case-sensitively and ignoring the directory.
 */
package app.recording;

import java.io.File;
import java.io.FilenameFilter;

public final class SessionFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(File file, String filename) {
		return filename.endsWith(".session");
	}
}
